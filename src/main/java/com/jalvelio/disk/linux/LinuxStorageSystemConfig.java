/*
 * Spring configuration that is active only when LinuxCondition holds. The component scan registers
 * the @Component attribute readers and writers in this package. The bean method passes them,
 * together with any other beans of those types, into one LinuxStorageSystemService.
 */
package com.jalvelio.disk.linux;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.stream.DecoupledIOSettings;
import com.jalvelio.config.LinuxCondition;
import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.disk.unix.UnixContainerMetaReader;
import com.jalvelio.disk.unix.UnixItemMetaReader;
import com.jalvelio.disk.unix.output.UnixContainerMetaWriter;
import com.jalvelio.disk.unix.output.UnixItemMetaWriter;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
@Conditional(LinuxCondition.class)
public class LinuxStorageSystemConfig {

    /**
     * Spring fills each List parameter with every bean of that element type. The attribute reader
     * and writer classes implement both the container and item interfaces, so each one appears in
     * two of the lists.
     */
    @Bean
    public StorageSystemService linuxStorageSystemService(
            DecoupledIOSettings decoupledIOSettings,
            List<UnixContainerMetaReader> containerMetaReaders,
            List<UnixItemMetaReader> itemMetaReaders,
            List<UnixContainerMetaWriter> containerMetaWriters,
            List<UnixItemMetaWriter> itemMetaWriters,
            StringResource strRes) {

        return new LinuxStorageSystemService(
                decoupledIOSettings,
                containerMetaReaders,
                itemMetaReaders,
                containerMetaWriters,
                itemMetaWriters,
                strRes);
    }

}
