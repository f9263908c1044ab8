package com.jalvelio.cloud;

import com.google.common.base.Strings;

import java.io.File;

import org.springframework.stereotype.Component;

@Component
public class JavaPackageVersionProvider
{

    private static final String JRE_PREFIX = "jre";
    private static final String JRE_FOLDER = "a5jre";

    /**
     * Provides the version of the JRE package on the client machine.
     *
     * @return The version of the JRE package on the client machine or null if it could not be determined.
     */
    public String getJavaPackageVersion()
    {
        // An explicit system property takes precedence over the directory layout.
        final String jrePackageVersion = System.getProperty( "com.talrotro.jrePackageVersion" );
        if ( !Strings.isNullOrEmpty( jrePackageVersion ) )
        {
            return jrePackageVersion;
        }

        final String javaPath = System.getProperty( "java.home" );
        if ( !Strings.isNullOrEmpty( javaPath ) )
        {
            final File javaDir = new File( javaPath );
            final String javaDirName = javaDir.getName();
            final File parentDir = javaDir.getParentFile();
            // Otherwise the version is taken from a java.home of the form
            // ".../a5jre/jre<version>". For example, ".../a5jre/jre1.8.0_202" gives "1.8.0_202".
            // Both name checks are case-sensitive.
            if ( parentDir != null && parentDir.getName().equals( JRE_FOLDER ) && javaDirName.startsWith( JRE_PREFIX ) )
            {
                return javaDirName.substring( JRE_PREFIX.length() );
            }
        }

        return null;
    }
}
