package com.jalvelio.vss.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.thread.ThreadControl;
import com.google.common.base.Preconditions;
import com.sun.jna.platform.win32.Ole32;
import com.sun.jna.platform.win32.W32Errors;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * COM set-up and backup-components creation shared by the VSS clients and snapshot services.
 */
class Win32VssUtilityFunctions {
    private static final Logger LOGGER = LoggerFactory.getLogger(Win32VssUtilityFunctions.class);

    /**
     * The system property that sets how long, in seconds, snapshot set creation is retried.
     */
    static final String CREATE_VSS_TIMEOUT_PROPERTY = "vss.create.timeout.seconds";
    static final int DEFAULT_CREATE_VSS_TIMEOUT = 600;

    private final StringResource strRes;
    private final Win32Services win32;
    private final VssApi api;
    private final ThreadControl threadControl;
    private final VssPersistentService persistentService;

    /**
     * Uninitializes COM on the thread that initialized it, when closed.
     */
    interface ComResource extends AutoCloseable {
        @Override
        void close();
    }

    Win32VssUtilityFunctions(StringResource strRes, Win32Services win32, VssApi api, ThreadControl threadControl,
            VssPersistentService persistentService) {
        this.strRes = Preconditions.checkNotNull(strRes, "strRes");
        this.win32 = Preconditions.checkNotNull(win32, "win32");
        this.api = Preconditions.checkNotNull(api, "api");
        this.threadControl = threadControl;
        this.persistentService = Preconditions.checkNotNull(persistentService, "persistentService");
    }

    /**
     * A thread already in another apartment keeps it (RPC_E_CHANGED_MODE); COM is then not
     * uninitialized on close.
     */
    ComResource createInitializedCom() {
        WinNT.HRESULT hr = Ole32.INSTANCE.CoInitializeEx(null, Ole32.COINIT_MULTITHREADED);
        if (hr.intValue() == WinError.RPC_E_CHANGED_MODE) {
            LOGGER.debug("COM already initialized in another apartment on this thread.");
            return () -> { };
        }
        VssFunctions.check(strRes, "com.coinitializeex", hr.intValue());
        Thread owner = threadControl.currentThread();
        return () -> {
            // CoUninitialize acts on the calling thread, so another thread must not call it.
            if (owner != threadControl.currentThread()) {
                LOGGER.warn("COM not uninitialized: closed on thread {} instead of {}.", threadControl.currentThread().getName(), owner.getName());
                return;
            }
            Ole32.INSTANCE.CoUninitialize();
        };
    }

    /**
     * Security can be set once per process; RPC_E_TOO_LATE means it already was.
     */
    void initializeComSecurity() {
        WinNT.HRESULT hr = Ole32Ex.INSTANCE.CoInitializeSecurity(null, new WinDef.LONG(-1), null, null,
                Ole32Ex.RPC_C_AUTHN_LEVEL_PKT_PRIVACY, Ole32Ex.RPC_C_IMP_LEVEL_IMPERSONATE, null,
                Ole32Ex.EOAC_DYNAMIC_CLOAKING, null);
        if (hr.intValue() == WinError.RPC_E_TOO_LATE) {
            LOGGER.debug("COM security already initialized.");
            return;
        }
        VssFunctions.check(strRes, "com.coinitializesecurity", hr.intValue());
    }

    /**
     * The failure is reported to the issue handler before it is thrown.
     */
    Win32VssBackupComponents createVssBackupComponents(IssueHandler issueHandler) {
        AtomicLong handle = new AtomicLong();
        int hr = api.createVssBackupComponents(handle);
        if (W32Errors.FAILED(hr)) {
            Issue issue = Issue.fatal("vss.create.backup.components.failed.0", VssErrors.reason(strRes, hr));
            issueHandler.handle(issue);
            throw VssErrors.resolveVSS(strRes, strRes.getString("vssapi.createvssbackupcomponents"), hr);
        }
        return new Win32VssBackupComponents(strRes, win32, new VssBackupComponents(strRes, win32, handle.get()),
                !persistentService.shouldClose());
    }

    /**
     * Seconds to keep retrying snapshot set creation; a value that is not a positive number is
     * reported and the default used.
     */
    int getCreateVssTimeout(IssueHandler issueHandler) {
        String value = System.getProperty(CREATE_VSS_TIMEOUT_PROPERTY);
        if (value == null) {
            return DEFAULT_CREATE_VSS_TIMEOUT;
        }
        try {
            int timeout = Integer.parseInt(value.trim());
            Preconditions.checkArgument(timeout > 0);
            return timeout;
        } catch (IllegalArgumentException ex) {
            issueHandler.handle(Issue.warning("vss.create.timeout.invalid.0.1", value, DEFAULT_CREATE_VSS_TIMEOUT));
            return DEFAULT_CREATE_VSS_TIMEOUT;
        }
    }
}
