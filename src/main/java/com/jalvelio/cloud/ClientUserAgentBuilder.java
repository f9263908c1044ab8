/*
 * Builds the client's user-agent string from application, VM, operating system and host details,
 * with an optional JRE package version. The format is "name-edition/version
 * (key=value;key=value...)". Values are collected into an insertion-ordered map, so keys always
 * appear in the order they are put. The result is wrapped in a ClientUserAgent together with the
 * host's CPU info.
 */
package com.jalvelio.cloud;

import com.jalvelio.cloud.HostInfo;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientUserAgentBuilder {

    private static final Logger log = LoggerFactory.getLogger( ClientUserAgentBuilder.class );
    /**
     * Emitted as the "gen" key, first in the list.
     */
    private static final int userAgentVersion = 3;

    private ApplicationInfo applicationInfo;
    private VmInfo vmInfo;
    private OperatingSystemInfo operatingSystemInfo;
    private HostInfo hostInfo;
    private String javaPackageVersion;

    public ClientUserAgentBuilder setApplicationInfo( final ApplicationInfo applicationInfo )
    {
        this.applicationInfo = applicationInfo;

        return this;
    }

    public ClientUserAgentBuilder setVmInfo( final VmInfo vmInfo )
    {
        this.vmInfo = vmInfo;

        return this;
    }

    public ClientUserAgentBuilder setOperatingSystemInfo( final OperatingSystemInfo operatingSystemInfo )
    {
        this.operatingSystemInfo = operatingSystemInfo;

        return this;
    }

    public ClientUserAgentBuilder setHostInfo( final HostInfo hostInfo )
    {
        this.hostInfo = hostInfo;

        return this;
    }

    public ClientUserAgentBuilder setJavaPackageVersion( final String javaPackageVersion )
    {
        this.javaPackageVersion = javaPackageVersion;

        return this;
    }

    /**
     * Three inputs are checked up front. vmInfo is also required, because it is read without a
     * null check further down.
     */
    public ClientUserAgent build() {
        Preconditions.checkNotNull( applicationInfo, "applicationInfo" );
        Preconditions.checkNotNull( operatingSystemInfo, "operatingSystemInfo" );
        Preconditions.checkNotNull( hostInfo, "hostInfo" );

        final Map<String, String> map = Maps.newLinkedHashMap();
        map.put( "gen", Integer.toString( userAgentVersion ) );
        // Brand id, then the compatibility and brand versions joined by a dot: for example, id 7,
        // compatibility 2 and version 5 give "7=2.5".
        map.put( "brandid", applicationInfo.getBrandId() + "="
                                    + Joiner.on( "." ).join( Arrays.asList( applicationInfo.getBrandCompatibilityVersion(),
                                                                            applicationInfo.getBrandVersion() ) ) );
        map.put( "protocol", Integer.toString( applicationInfo.getProtocolVersion() ) );
        map.put( "jrecompatibilityversion", applicationInfo.getJreCompatibilityVersion() );

        // Added only when the version is neither null nor empty.
        if( Strings.isNullOrEmpty( javaPackageVersion ) == false )
        {
            map.put( "jrepackageversion", javaPackageVersion );
        }

        // Each licence becomes its id, or "id=version" when it has a version, joined by commas: id
        // 4 with version 2 and id 9 with none give "4=2,9".
        if( applicationInfo.getLicences().isEmpty() == false )
        {
            map.put( "licences",
                     Joiner.on( ',' )
                           .join( applicationInfo.getLicences().stream()
                                                 .map( input -> {
                                                     // A null licence fails immediately with the message
                                                     // "input".
                                                     if (input == null) {
                                                         throw new NullPointerException("input");
                                                     }
                                                     return input.getVersion()
                                                                 .map( version -> Integer.toString( input.getId() ) + '=' + version )
                                                                 .orElseGet( () -> Integer.toString( input.getId() ) );
                                                 } )
                                                 .collect( Collectors.toList() ) )
            );
        }

        map.put( "vm", vmInfo.getName() );
        map.put( "vmversion", vmInfo.getVersion() );
        map.put( "os", operatingSystemInfo.getName() );
        map.put( "osversion", operatingSystemInfo.getVersion() );
        map.put( "osarch", operatingSystemInfo.getArchitecture() );

        // The key is omitted when the architecture is absent or not recognised.
        translateArch( applicationInfo.getUpdateArchitecture() ).ifPresent( arch -> { final String previous = map.put( "updatearch", arch ); } );

        if ( operatingSystemInfo.getInfo() != null )
        {
            map.put( "osinfo", operatingSystemInfo.getInfo() );
        }

        map.put( "cpu", Integer.toString( hostInfo.getProcessorCount() ) );

        if( hostInfo.getTotalMemory() != null )
        {
            // Bytes are integer-divided down to whole MiB: 17179869184 gives 16384.
            map.put( "mem-mb", Integer.toString( (int) ( hostInfo.getTotalMemory() / 1024 / 1024 ) ) );
        }

        final StringBuilder builder = new StringBuilder();
        builder.append( applicationInfo.getName() );
        builder.append( '-' );
        builder.append( applicationInfo.getEdition() );
        builder.append( '/' );
        builder.append( applicationInfo.getVersion() );
        builder.append( " (" );

        // The separator is empty before the first pair and ";" before each later one, so no
        // trailing ";" appears before ")".
        String separator = "";
        for ( final Map.Entry<String, String> entry : map.entrySet() ) {
            builder.append( separator );
            builder.append( entry.getKey() );
            builder.append( '=' );
            builder.append( entry.getValue() );
            separator = ";";
        }

        builder.append( ')' );

        return new ClientUserAgent(
                builder.toString(),
                hostInfo.getCpuInfo()
        );
    }

    /**
     * Matches case-insensitively. "x86" and "x64" are returned with their original casing, "ppc64"
     * becomes "ppc_64", and any other value is logged and dropped. An absent value stays absent.
     */
    private Optional<String> translateArch( final Optional<String> arch ) {
        if ( !arch.isPresent( ) ) {
            return arch;
        }

        switch ( arch.get().toLowerCase() ) {
            case "x86":
            case "x64":
                return arch;
            case "ppc64":
                return Optional.of( "ppc_64" );
            default:
                log.debug( "Unrecognised architecture tag in setup.properties" );
                return Optional.empty();
        }
    }
}
