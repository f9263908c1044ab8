/*
 * A hook that configures a snapshot model editor.
 */
package com.jalvelio.common.vss;

import java.util.List;

public interface VssServiceCustomizer {
    boolean isEnabled();
    boolean isEmpty();
    void configure(VssModelEditor vssModelEditor);

    /**
     * Configures every given customizer, enabled or not, on one editor in list order, and returns
     * that editor typed for chaining.
     */
    public static <T extends VssModelEditor> T apply(List<VssServiceCustomizer> customizers, T editor) {
        customizers.forEach(c -> c.configure(editor));
        return editor;
    }
}
