/*
 * Builds the chain that a mount input needs. A BackupOperatorParserFactory gets the string
 * resource and security flag, a Win32InputFactory is built on top of it, and a Win32MountInput
 * delegates to that.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.stream.DecoupledStreamProvider;
import com.jalvelio.disk.MountInputFactory;
import com.jalvelio.scan.MountInput;

import javax.annotation.Nonnull;

/**
 * Creates mount inputs backed by backup operator parsers
 */
class Win32MountInputFactory implements MountInputFactory
{
    private final StringResource strRes;
    /**
     * Passed to every parser factory built here; Win32MountInputService sets it per volume.
     */
    private final boolean processSecurity;
    private final DecoupledStreamProvider decoupledStreamProvider;

    Win32MountInputFactory(@Nonnull StringResource strRes, boolean processSecurity, DecoupledStreamProvider decoupledStreamProvider)
    {
        this.strRes = strRes;
        this.processSecurity = processSecurity;
        this.decoupledStreamProvider = decoupledStreamProvider;
    }

    @Override
    public MountInput createMountInput(TreePath path)
    {
        // Each call builds a new parser factory and input factory, so mount inputs never share
        // them.
        BackupOperatorParserFactory backupOperatorParserFactory =
            new BackupOperatorParserFactory(strRes, processSecurity, new InstantDataStubInputSupportImpl(strRes));
        Win32InputFactory inputStreamFactory = new Win32InputFactory(strRes, backupOperatorParserFactory, decoupledStreamProvider);

        return new Win32MountInput(inputStreamFactory);
    }
}
