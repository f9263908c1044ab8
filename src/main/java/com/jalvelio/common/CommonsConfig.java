/*
 * Registers the tree path style for the running operating system: Windows style on Windows and
 * Unix style on every other system.
 */
package com.jalvelio.common;

import com.jalvelio.common.treepath.TreePathStyle;

import org.apache.commons.lang3.SystemUtils;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Beans of the common classes.
 */
@Configuration
public class CommonsConfig {

    @Bean
    public TreePathStyle treePathStyle() {
        return SystemUtils.IS_OS_WINDOWS ? TreePathStyle.WINDOWS : TreePathStyle.UNIX;
    }
}
