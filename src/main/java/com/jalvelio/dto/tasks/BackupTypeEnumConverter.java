package com.jalvelio.dto.tasks;

import org.springframework.core.convert.converter.Converter;

/**
 * Lets web request parameters name a backup type in any letter case.
 */
public class BackupTypeEnumConverter implements Converter<String, BackupType> {

    @Override
    public BackupType convert(String source) {
        return BackupType.fromValue(source);
    }
}
