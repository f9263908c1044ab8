package com.jalvelio.settings;

/**
 * Processes {@link Setting} instances.
 */
public interface SettingVisitor {

    /** {@link BooleanSetting} visitor. */
    void visit(BooleanSetting setting);

    /** {@link IntegerSetting} visitor. */
    void visit(IntegerSetting setting);

    /** {@link LongSetting} visitor. */
    void visit(LongSetting setting);

    /** {@link StringSetting} visitor. */
    void visit(StringSetting setting);

    void visit(EnumSetting<?> setting);

}
