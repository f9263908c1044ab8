package com.talrotro.volsnap.spi;

import com.jalvelio.scan.Volume;

/**
 * A way of taking volume snapshots, such as LVM or JFS2.
 *
 * @param <C>  its resolved settings
 * @param <O>  its settings as given
 * @param <A>  its settings annotated with their sources
 * @param <V>  its own view of a volume
 * @param <D>  the transfer model its settings are changed with
 * @param <M>  the model its settings are stored as
 * @param <AD> the transfer model its annotated settings are shown with
 * @param <S>  its snapshots
 */
public interface VolumeSnapshotProvider<C extends ProviderConfig, O extends ProviderOptionalConfig,
        A extends ProviderAnnotatedConfig, V, D, M, AD, S> {

    /** The unique name the configuration refers to the provider by. */
    String getName();

    /** Whether the provider's tools are present on this machine. */
    boolean isAvailable();

    boolean isVolumeSupported(Volume volume);

    Class<A> getAnnotatedConfigClass();

    AD configToDto(A annotatedConfig);

    Class<D> getDtoClass();

    M dtoToStored(D dto);
}
