/*
 * Spring registers this local copy platform check only when NotWindowsCondition matches. It
 * accepts a local copy path unless the path's string form is recognised as a network path.
 */
package com.jalvelio.agentservice.localcopy;

import com.jalvelio.common.NetworkPath;
import com.jalvelio.config.NotWindowsCondition;
import com.jalvelio.localcopy.LocalCopyPlatformSupport;

import java.nio.file.Path;

import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(NotWindowsCondition.class)
public class NonWindowsLocalCopyPlatformSupport implements LocalCopyPlatformSupport {

    @Override
    public boolean isSupported(Path localCopyPath) {
        return !NetworkPath.isNetworkPath(localCopyPath.toString());
    }
}
