/*
 * Spring registers this local copy platform check only when WindowsCondition matches. It accepts
 * every local copy path, including network paths, which the non-Windows check rejects.
 */
package com.jalvelio.agentservice.localcopy;

import com.jalvelio.config.WindowsCondition;
import com.jalvelio.localcopy.LocalCopyPlatformSupport;

import java.nio.file.Path;

import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(WindowsCondition.class)
public class WindowsLocalCopyPlatformSupport implements LocalCopyPlatformSupport {

    @Override
    public boolean isSupported(Path localCopyPath) {
        return true;
    }
}
