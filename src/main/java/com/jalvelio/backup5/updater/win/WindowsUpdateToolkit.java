/*
 * Drives a bundled native helper executable to inspect and manage Windows services and processes,
 * add a launch-at-logon registry entry, remove scheduled tasks, read a file's product version and
 * hold off system sleep. The helper is extracted once into the tool root directory, with its file
 * chosen by 32- or 64-bit OS. Each operation runs it with a subcommand such as "services",
 * "processes", "process", "kill" or "prevent_sleep", and where output matters, parses its
 * line-based CSV into info objects. The service list, the services under an install directory and
 * the auxiliary services are each cached in fields after their first lookup, while process lists
 * are fetched afresh on every call. getListOfAuxiliaryWinServices reads the cached client
 * services, so retrieveWindowsServiceNames must run before it.
 */
package com.jalvelio.backup5.updater.win;

import com.jalvelio.backup5.updater.SleepPreventingContext;
import com.jalvelio.backup5.updater.Unpacker;
import com.jalvelio.backup5.updater.activity.AddRegistryEntryToLaunchTrayAtLogonActivity;
import com.jalvelio.backup5.updater.activity.RemoveTrayScheduledTaskActivity;
import com.jalvelio.backup5.updater.util.ExecResult;
import com.jalvelio.backup5.updater.util.ExecResultException;
import com.jalvelio.backup5.updater.util.Logger;
import com.jalvelio.backup5.updater.util.PrintLogger;
import com.jalvelio.backup5.updater.util.Util;
import com.talrotro.shared.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A Java facade for the Windows update toolkit.
 */
public class WindowsUpdateToolkit implements AddRegistryEntryToLaunchTrayAtLogonActivity.UpdateToolkit,
                                      RemoveTrayScheduledTaskActivity.UpdateToolkit {
    
    /**
     * Directory the helper executable is extracted into, under its bitness-specific name such as
     * uptk64.exe.
     */
    private final File toolRootDir;
    private final Logger logger;
    
    /**
     * Null until the first successful extraction; afterwards every helper invocation reuses this
     * file.
     */
    private File toolkitExecutableFile;
    /**
     * Cached service list; null means it has not been fetched yet.
     */
    private List<WindowsServiceInfo> serviceInfoList;
    /**
     * Services whose executable lies under the install directory given to the first
     * retrieveWindowsServiceNames call; getListOfAuxiliaryWinServices reads their names.
     */
    private List<WindowsServiceInfo> clientServices;

    /**
     * Compared case-insensitively against listed service names when looking for auxiliary
     * services.
     */
    private static final String EXCHANGE_AGENT_SERVICE_NAME = "A5EA";

    /**
     * Candidates checked by getListOfAuxiliaryWinServices, in list order; this list holds only the
     * one name above.
     */
    private static final List<String> AUXILIARY_SERVICE_NAME_CANDIDATES = Collections.singletonList(
            EXCHANGE_AGENT_SERVICE_NAME);
    /**
     * Holds full service info entries, not names; null until getListOfAuxiliaryWinServices first
     * runs, then reused even when empty.
     */
    private List<WindowsServiceInfo> auxiliaryServiceNames;

    /**
     * Nothing runs here; the helper is extracted only when an operation first needs it.
     */
    public WindowsUpdateToolkit(File toolRootDir, Logger logger) {
        this.toolRootDir = toolRootDir;
        this.logger = logger;
    }
    
    /**
     * A 32-bit JVM on 64-bit Windows (WOW64) sees PROCESSOR_ARCHITECTURE as x86 but
     * PROCESSOR_ARCHITEW6432 as AMD64, so checking both still yields "64" there. Values such as
     * AMD64 or ARM64 end in "64"; x86 alone gives "32".
     */
    private String getOperatingSystemBits() {
        String arch = System.getenv("PROCESSOR_ARCHITECTURE");
        String wow64Arch = System.getenv("PROCESSOR_ARCHITEW6432");
        return arch.endsWith("64")
            || (wow64Arch != null && wow64Arch.endsWith("64"))
            ? "64" : "32";
    }
    
    /**
     * Serves as both the resource name and the on-disk name, e.g. "uptk64.exe" on 64-bit Windows.
     */
    private String getToolkitExecutableName() {
        return "uptk" + getOperatingSystemBits() + ".exe";
    }
    
    /**
     * The helper is read as a resource relative to the Unpacker class and written to toolRootDir
     * under the same name. deleteOnExit removes it when the JVM exits normally. If extraction
     * throws, the field stays null and the next call tries again.
     */
    private File getToolkitExecutableFile() throws IOException {
        if (toolkitExecutableFile == null) {
            String toolkitExecutableName = getToolkitExecutableName();
            logger.info("Extracting [" + toolkitExecutableName + "]");
            File toolkitExecutableFile =
                Util.extractResidentFile(
                        Unpacker.class, toolkitExecutableName,
                        new File(toolRootDir, toolkitExecutableName));
            toolkitExecutableFile.deleteOnExit();
            this.toolkitExecutableFile = toolkitExecutableFile;
        }
        return toolkitExecutableFile;
    }
    
    // The result is cached after the first successful call.
    private List<WindowsServiceInfo> getWindowsServiceInfoList() throws IOException, InterruptedException {
        // The first attempt logs and swallows a RuntimeException (a non-zero exit or a parse
        // failure), and an empty result also triggers the retry. The second attempt lets any
        // exception escape. If it throws, the field keeps whatever the first attempt left, which
        // may be an empty list that later calls then return without retrying.
        if (serviceInfoList == null) {
            try {
                serviceInfoList = getWindowsServiceInfoListImpl();
            }
            catch (RuntimeException ex) {
                logger.error("Could not get windows service info list", ex);
            }
            if (serviceInfoList == null || serviceInfoList.isEmpty()) {
                // retry but propagate exception.
                logger.info("Retrying list services command");
                serviceInfoList = getWindowsServiceInfoListImpl();
            }
        }
        return serviceInfoList;
    }

    /**
     * A non-zero exit becomes a RuntimeException so the caller's retry logic can catch it. The
     * parsed list is logged entry by entry, or the raw output is logged when nothing parsed.
     */
    private List<WindowsServiceInfo> getWindowsServiceInfoListImpl() throws IOException, InterruptedException {
        File toolkitExecutableFile = getToolkitExecutableFile();
        logger.info("Executing list services command");
        ExecResult result = Util.exec(logger,
                                      toolkitExecutableFile.getAbsolutePath(),
                                      "services");
        int returnCode = result.getReturnCode();
        if (returnCode != 0) {
            logger.error("List services command failed: exitCode=" + returnCode);
            throw new RuntimeException("Failed to service list");
        }
        String output = result.getOutput();
        List<WindowsServiceInfo> list = parseWindowsServiceListCsv(output);
        if (list.isEmpty()) {
            logger.info("No services found, process output was:");
            logger.info(output);
        }
        else {
            logger.info("Services found (" + list.size() + ")");
            for (WindowsServiceInfo windowsServiceInfo : list) {
                logger.info("    " + windowsServiceInfo.getServiceName()
                        + ", " + windowsServiceInfo.getExecutablePath());
            }
        }
        return list;
    }

    /**
     * Parse CSV formatted service list output.
     * 
     * @return A non-null list of services.
     */
    static List<WindowsServiceInfo> parseWindowsServiceListCsv(String output) {
        List<WindowsServiceInfo> list = new ArrayList<>();
        String[] lines = output.split(System.getProperty("line.separator"));
        for (String line : lines) {
            if (line.startsWith("#")) { // Skip comment row (if any).
                continue;
            }
            int firstComma = line.indexOf(',');
            // Requiring a positive index rejects both a line with no comma (-1), including a blank
            // one, and a line starting with a comma (0), so the pid is never empty.
            if (firstComma > 0) {
                int secondComma = line.indexOf(',', firstComma + 1);
                String pid = line.substring(0, firstComma);
                String serviceName = line.substring(firstComma + 1, secondComma);
                String executablePath = line.substring(secondComma + 1);
                list.add(new WindowsServiceInfo(pid, serviceName, executablePath));
            }
        }
        
        return list;
    }
    
    /**Retrieve all running service objects which are running from the specified client installation directory.
     */
    public List<WindowsServiceInfo> retrieveWindowsServiceNames(String installDirStr) throws IOException,
                                                                                             InterruptedException {
        // Filled on the first call only; later calls ignore their installDirStr and return this
        // first list.
        if (clientServices == null) {
            clientServices = findRunningWindowsServicesInstalledIn(installDirStr);
        }
        
        return clientServices;
    }
    
    /**
     * Runs "process <pid>" and hands back the raw result without checking the exit code or
     * parsing, leaving both to the caller.
     */
    public ExecResult getProcessInfo(String pid) throws IOException, InterruptedException {
        
        return Util.exec(logger, getToolkitExecutableFile().getAbsolutePath(), "process", pid);
    }

    /**
     * Filters the cached service list by isInstalledIn; the helper runs only if that list has not
     * been fetched yet.
     */
    private List<WindowsServiceInfo> findRunningWindowsServicesInstalledIn(String installDirStr) throws IOException,
                                                                                                   InterruptedException {
        return getWindowsServiceInfoList().stream()
                .filter(e -> isInstalledIn(e.getExecutablePath(), installDirStr))
                .collect(Collectors.toList());
    }

    /**
     * Uses the same prefix filter as findRunningWindowsServicesInstalledIn but returns only
     * executable paths and caches nothing of its own. A path appears once per service, so services
     * sharing one executable repeat it.
     */
    public List<String> getServiceExecutablePaths(String installDirStr) throws IOException, InterruptedException {
        List<String> serviceExecutablePaths = new ArrayList<>();
        for (WindowsServiceInfo serviceInfo : getWindowsServiceInfoList()) {
            if (isInstalledIn(serviceInfo.getExecutablePath(), installDirStr)) {
                serviceExecutablePaths.add(serviceInfo.getExecutablePath());
            }
        }
        return serviceExecutablePaths;
    }
    
    /**Checks if the given executable path lies inside the given expected install dir (case-insensitive).
     * 
     * @param executablePath exe file path
     * @param expectedInstallDirPath installation directory
     * @return true if executablePath starts with expectedInstallDirPath.
     */
    private boolean isInstalledIn(String executablePath, String expectedInstallDirPath) {
        // Example: "C:/Program Files/App" becomes "c:\program files\app\". Then "C:\Program
        // Files\App\bin\svc.exe" matches, while "C:\Program Files\AppData\x.exe" does not, because
        // of the trailing backslash. Only the directory side has slashes converted. The English
        // locale keeps lowercasing independent of the default locale.
        String subpath = expectedInstallDirPath.toLowerCase(Locale.ENGLISH).replace("/", "\\");
        if (!subpath.endsWith("\\")) {
            subpath += "\\";
        }
        return executablePath.toLowerCase(Locale.ENGLISH).startsWith(subpath);
    }
    
    /**Retrieves the list of other relevant windows services. Decides if other windows services are present by performing a search using certain constants.
     */
    public List<WindowsServiceInfo> getListOfAuxiliaryWinServices() throws IOException, InterruptedException {
        // Reads clientServices, so an earlier retrieveWindowsServiceNames call must have filled
        // it. A candidate already among the client services is skipped. Otherwise the first listed
        // service whose name equals the candidate, ignoring case, is added, so each candidate
        // contributes at most one entry.
        if (auxiliaryServiceNames == null) {
            List<WindowsServiceInfo> services = getWindowsServiceInfoList();
            List<WindowsServiceInfo> serviceList = new ArrayList<>();
            // This membership test is an exact, case-sensitive match, whereas the search over all
            // services below ignores case.
            List<String> serviceNames = clientServices.stream().map(WindowsServiceInfo::getServiceName).collect(Collectors.toList());
            for (String candidateName : AUXILIARY_SERVICE_NAME_CANDIDATES) {
                if (serviceNames.contains(candidateName)) {
                    // Exclude services that are already processed by another code path.
                    continue;
                }
                for (WindowsServiceInfo serviceInfo : services) {
                    if (serviceInfo.getServiceName().equalsIgnoreCase(candidateName)) {
                        serviceList.add(serviceInfo);
                        break;
                    }
                }
            }
            auxiliaryServiceNames = serviceList;
        }
        return auxiliaryServiceNames;
    }

    /**
     * Uses the same one-retry pattern as the service list, but nothing is cached, so each caller
     * gets a fresh snapshot from the helper.
     */
    private List<WindowsProcessInfo> getWindowsProcessList() throws IOException, InterruptedException {
        List<WindowsProcessInfo> list = null;
        try {
            list = getWindowsProcessListImpl();
        }
        catch (RuntimeException ex) {
            logger.error("Could not get windows process list", ex);
        }
        if (list == null || list.isEmpty()) {
            // Retry but propagate exception.
            logger.info("Retrying list processes command");
            list = getWindowsProcessListImpl();
        }

        return list;
    }
    
    /**
     * Runs "processes" with the same exit-code handling and logging as the service listing.
     */
    private List<WindowsProcessInfo> getWindowsProcessListImpl() throws IOException, InterruptedException {
        File executableFile = getToolkitExecutableFile();
        logger.info("Executing list processes command");
        ExecResult result = Util.exec(logger,
                                      executableFile.getAbsolutePath(),
                                      "processes");
        int returnCode = result.getReturnCode();
        if (returnCode != 0) {
            logger.error("List processes command failed: exitCode=" + returnCode);
            throw new RuntimeException("Failed to get list of processes");
        }
        String output = result.getOutput();
        List<WindowsProcessInfo> list = parseWindowsProcessListCsv(output);
        if (list.isEmpty()) {
            logger.info("No processes found, process output was:");
            logger.info(output);
        }
        else {
            logger.info(list.size() + " process(es) found");
            for (WindowsProcessInfo windowsProcessInfo : list) {
                logger.info("    " + windowsProcessInfo);
            }
        }
        return list;
    }
    
    /**
     * Parse CSV formatted process list output.
     *
     * @return A non-null list of processes.
     */
    List<WindowsProcessInfo> parseWindowsProcessListCsv(String output) {
        List<WindowsProcessInfo> list = new ArrayList<>();
        String[] lines = output.split(System.getProperty("line.separator"));
        for (String line : lines) {
            if (line.startsWith("#")) { // Skip comment row (if any).
                continue;
            }
            String[] fields = StringUtil.splitToArray(line, ',');
            // Lines yielding fewer than two fields are skipped.
            if (fields.length >= 2) {
                int processId = Integer.parseInt(fields[0]);
                String executablePath = fields[1];
                Instant creationTime = null;
                if (fields.length > 2) {
                    try {
                        // Expects ISO-8601 instant text. An unparsable value is logged and left
                        // null, so the process is still listed but can never be selected by
                        // killMatchingProcessesStartedBefore.
                        creationTime = Instant.parse(fields[2]);
                    }
                    catch (DateTimeParseException ex) {
                        logger.warn("Error parsing process creation time '" + fields[2] + "', ignoring.", ex);
                    }
                }
                list.add(new WindowsProcessInfo(processId, executablePath, creationTime));
            }
        }

        return list;
    }

    /**
     * Fetches a fresh process list and keeps the processes whose executable lies under installDir,
     * using its absolute path as the prefix.
     */
    private List<WindowsProcessInfo> getProcessListInstalledIn(File installDir)
            throws IOException, InterruptedException {
        List<WindowsProcessInfo> processes = getWindowsProcessList();
        List<WindowsProcessInfo> result = new ArrayList<>();
        for (WindowsProcessInfo process : processes) {
            if (isInstalledIn(process.getExecutablePath(), installDir.getAbsolutePath())) {
                result.add(process);
            }
        }
        return result;
    }

    /**
     * Passes every given pid to one "process" call. For example, pids 10 and 20 give the command
     * [helper, "process", "10", "20"]. A non-zero exit throws RuntimeException, with no retry
     * here.
     */
    private List<WindowsExtendedProcessInfo> getWindowsExtendedProcessList(List<WindowsProcessInfo> processes)
            throws IOException, InterruptedException {
        String[] commandArray = new String[2 + processes.size()];
        commandArray[0] = getToolkitExecutableFile().getAbsolutePath();
        commandArray[1] = "process";
        for (int i = 0; i < processes.size(); ++i) {
            WindowsProcessInfo processInfo = processes.get(i);
            commandArray[2 + i] = Integer.toString(processInfo.getProcessId());
        }
        logger.info("Executing process command");
        ExecResult result = Util.exec(logger, commandArray);
        int returnCode = result.getReturnCode();
        if (returnCode != 0) {
            logger.error("Process command failed: exitCode=" + returnCode);
            throw new RuntimeException("Failed to get extended process info");
        }
        String output = result.getOutput();
        List<WindowsExtendedProcessInfo> list = parseWindowsExtendedProcessListCsv(output);
        if (list.isEmpty()) {
            logger.info("No process info found, process output was:");
            logger.info(output);
        }
        else {
            logger.info(list.size() + " process(es) found");
            for (WindowsExtendedProcessInfo windowsProcessInfo : list) {
                logger.info("    " + windowsProcessInfo);
            }
        }
        return list;
    }

    /**
     * Lines are pid,executablePath,commandLine, split at the first two commas, so a command line
     * with commas stays whole, and the pid must be numeric. The creation time is passed as null
     * because this output carries none.
     */
    static List<WindowsExtendedProcessInfo> parseWindowsExtendedProcessListCsv(String output) {
        List<WindowsExtendedProcessInfo> list = new ArrayList<>();
        String[] lines = output.split(System.getProperty("line.separator"));
        for (String line : lines) {
            if (line.startsWith("#")) { // Skip comment row (if any).
                continue;
            }
            int firstComma = line.indexOf(',');
            if (firstComma > 0) {
                int secondComma = line.indexOf(',', firstComma + 1);
                int processId = Integer.parseInt(line.substring(0, firstComma));
                String executablePath = line.substring(firstComma + 1, secondComma);
                String commandLine = line.substring(secondComma + 1);
                list.add(new WindowsExtendedProcessInfo(processId, executablePath, commandLine, null));
            }
        }
        return list;
    }

    /**
     * Makes two helper calls: a process listing filtered to installDir, then extended info for
     * those pids. Only entries with GUI command lines are kept.
     */
    List<WindowsExtendedProcessInfo> getGuiProcessListInstalledIn(File installDir)
            throws IOException, InterruptedException {
        List<WindowsExtendedProcessInfo> extendedProcessList =
                getWindowsExtendedProcessList(getProcessListInstalledIn(installDir));
        List<WindowsExtendedProcessInfo> result = new ArrayList<>();
        for (WindowsExtendedProcessInfo process : extendedProcessList) {
            if (isGuiProcess(process)) {
                result.add(process);
            }
        }
        return result;
    }

    /**
     * A process counts as GUI when its command line contains either marker string; the WMIC and
     * PowerShell queries use the same two markers.
     */
    private boolean isGuiProcess(WindowsExtendedProcessInfo process) {
        return process.getCommandLine().contains("com.jalvelio.agentconsole.boot.GuiMain")
                || process.getCommandLine().contains("LetsBackup");
    }

    /**
     * An empty list returns true without running the helper. All pids go into one "kill" call, and
     * false is returned only on a non-zero exit. Failures to run the helper propagate as
     * exceptions.
     */
    boolean killAll(List<? extends WindowsProcessInfo> processes) throws IOException, InterruptedException {
        if (processes.isEmpty()) {
            return true;
        }
        String[] commandArray = new String[2 + processes.size()];
        commandArray[0] = getToolkitExecutableFile().getAbsolutePath();
        commandArray[1] = "kill";
        logger.info("Kill " + processes.size() + " process(es)");
        for (int i = 0; i < processes.size(); ++i) {
            WindowsProcessInfo processInfo = processes.get(i);
            commandArray[2 + i] = Integer.toString(processInfo.getProcessId());
            logger.info("    " + processInfo);
        }
        logger.info("Executing kill command");
        ExecResult result = Util.exec(logger, commandArray);
        int returnCode = result.getReturnCode();
        if (returnCode != 0) {
            logger.error("Kill command failed: exitCode={0}", returnCode);
            return false;
        }
        return true;
    }

    /**
     * Returns false when no GUI process is found, when the kill exits non-zero, or on any
     * exception. Exceptions are logged here, never thrown.
     */
    boolean tryKillGuiProcessUsingUpdateToolkit(File installDir) {
        try {
            List<? extends WindowsProcessInfo> processes = getGuiProcessListInstalledIn(installDir);
            if (processes.isEmpty()) {
                logger.info("GUI process was not found by Update Toolkit");
                return false;
            }
            boolean success = killAll(processes);
            if (success) {
                logger.info("Succeeded in killing the GUI using Update Toolkit");
            }
            else {
                logger.error("Failed to kill the GUI using Update Toolkit");
            }
            return success;
        }
        catch (Exception ex) {
            logger.error("Failed to kill the GUI using Update Toolkit", ex);
            return false;
        }
    }

    /**
     * Selects by process name javaw.exe and the same command-line markers, but not by install
     * directory, so matching GUIs are terminated wherever they run from. The where clause, with
     * its double quotes, is passed as a single argument.
     */
    boolean tryKillGuiProcessUsingWmic() {
        logger.info("Using WMIC to kill GUI");
        try {
            String[] commandArray = {
                "wmic",
                "process",
                "where",
                "\"name='javaw.exe' and (commandline like '%com.jalvelio.agentconsole.boot.GuiMain%' or commandline like '%LetsBackup%')\"",
                "delete"
            };
            ExecResult result = Util.exec(logger, commandArray);
            boolean success = result.getReturnCode() == 0;
            if (success) {
                logger.info("Succeeded in killing the GUI using WMIC");
            }
            else {
                logger.error("Failed to kill the GUI using WMIC: exitCode={0}, output={1}",
                        result.getReturnCode(), result.getOutput());
            }
            return success;
        }
        catch (Exception ex) {
            // Only a missing wmic executable is logged without a stack trace. Other failures are
            // logged with the exception and fall through to the final return false.
            if (isCommandNotFound(ex)) {
                logger.error("WMIC not found");
                return false;
            }
            logger.error("Failed to kill the GUI using WMIC", ex);
        }
        return false;
    }

    /**
     * Uses the same selection as the WMIC variant, through Get-WmiObject and Terminate() on each
     * match, likewise without an install-directory filter. A missing executable, a non-zero exit
     * or any other exception returns false.
     */
    boolean tryKillGuiProcessUsingPowerShell() {
        logger.info("Using PowerShell to kill GUI");
        try {
            String[] commandArray = {
                "powershell",
                "-command",
                "\"Get-WmiObject Win32_Process | Where-Object { $_.Name -eq 'javaw.exe' -and ( $_.CommandLine -like '*com.jalvelio.agentconsole.boot.GuiMain*' -or $_.CommandLine -like '*LetsBackup*') } | ForEach-Object { $_.Terminate() }\""
            };
            ExecResult result = Util.exec(logger, commandArray);
            boolean success = result.getReturnCode() == 0;
            if (success) {
                logger.info("Succeeded in killing the GUI using PowerShell");
            }
            else {
                logger.error("Failed to kill the GUI using PowerShell: exitCode={0}, output={1}",
                        result.getReturnCode(), result.getOutput());
            }
            return success;
        }
        catch (Exception ex) {
            if (isCommandNotFound(ex)) {
                logger.error("PowerShell not found");
                return false;
            }
            logger.error("Failed to kill the GUI using PowerShell", ex);
        }
        return false;
    }

    /**
     * Java reports a missing executable from process creation on Windows as an IOException whose
     * message contains "CreateProcess error=2", the file-not-found code. Any other exception type
     * or message gives false.
     */
    private static boolean isCommandNotFound(Exception ex) {
        return ex instanceof IOException && ex.getMessage().contains("CreateProcess error=2");
    }

    /**
     * Uses the extracted helper, extracting it first if needed.
     */
    public SleepPreventingContext startSleepPreventingContext() throws IOException {
        return startSleepPreventingContext(getToolkitExecutableFile());
    }

    /**
     * Resolves the bitness-specific helper name inside uptkDirectory and runs it from there
     * without extracting it, so the file must already exist in that directory.
     */
    SleepPreventingContext startSleepPreventingContext(Path uptkDirectory) throws IOException {
        return startSleepPreventingContext(uptkDirectory.resolve(getToolkitExecutableName()).toFile());
    }

    /**
     * Starts "prevent_sleep" with stdin, stdout and stderr all piped, so the returned context
     * works with all three streams. The context is started before it is returned.
     */
    private SleepPreventingContext startSleepPreventingContext(File updaterFile) throws IOException {
        Process process = new ProcessBuilder(updaterFile.getAbsolutePath(), "prevent_sleep")
                .redirectInput(ProcessBuilder.Redirect.PIPE)
                .redirectOutput(ProcessBuilder.Redirect.PIPE)
                .redirectError(ProcessBuilder.Redirect.PIPE)
                .start();
        SleepPreventingContextImpl context = new SleepPreventingContextImpl(process, logger);
        context.start();
        return context;
    }

    /**
     * Test method.
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        
        // Serves as a manual harness. It extracts the helper into the working directory and prints
        // all services. Given an install directory argument, it also prints that directory's
        // services and auxiliary services and kills its GUI processes.
        PrintLogger logger = new PrintLogger(new PrintWriter(System.out));
        WindowsUpdateToolkit toolkit = new WindowsUpdateToolkit(new File("."), logger);

        List<WindowsServiceInfo> services = toolkit.getWindowsServiceInfoList();
        logger.info("Services currently running");
        for (WindowsServiceInfo windowsServiceInfo : services) {
            logger.info(windowsServiceInfo.getServiceName() + ", " + windowsServiceInfo.getExecutablePath());
        }
        logger.info("");
        
        if (args.length > 0) {
            // Must come before getListOfAuxiliaryWinServices, which reads the client services
            // cached by this call.
            List<WindowsServiceInfo> serviceNames = toolkit.retrieveWindowsServiceNames(args[0]);
            logger.info("Services installed in " + args[0]);
            for (WindowsServiceInfo windowsServiceInfo : serviceNames) {
                logger.info(windowsServiceInfo.getServiceName());
            }
            logger.info("");
            List<WindowsServiceInfo> auxiliaryServiceNames = toolkit.getListOfAuxiliaryWinServices();
            logger.info("Auxiliary services installed in " + args[0]);
            auxiliaryServiceNames.forEach(item -> logger.info(item.getServiceName()));
            logger.info("");
            logger.info("Kill all gui processes installed in " + args[0]);
            List<? extends WindowsProcessInfo> processes = toolkit.getGuiProcessListInstalledIn(new File(args[0]));
            if (!toolkit.killAll(processes)) {
                logger.info("Kill all gui processes failed");
            }
            else {
                logger.info("Kill all gui processes succeeded");
            }
        }
    }

    /**
     * Any failure, including ExecResultException on a non-zero exit, is rewrapped in a plain
     * Exception with a fixed message and the original as its cause.
     */
    @Override
    public void addLaunchEntryToRegistry(String launchEntryKey, int version, String launchCommand)
            throws Exception {
        try {
            addLaunchEntryToRegistryImpl(launchEntryKey, version, launchCommand);
        } catch (Exception ex) {
            throw new Exception("Could not add launch entry to registry", ex);
        }
    }

    /**
     * Runs "add_launch_entry <key> <version> <command>", with the version as a decimal string;
     * version 3, for example, becomes "3". Only exit code 0 counts as success.
     */
    private void addLaunchEntryToRegistryImpl(String launchEntryKey, int version, String launchCommand)
            throws IOException, InterruptedException, ExecResultException {
        File toolkitExecutableFile = getToolkitExecutableFile();

        ExecResult result = Util.exec(logger,
                toolkitExecutableFile.getAbsolutePath(),
                "add_launch_entry", launchEntryKey, Integer.toString(version), launchCommand);

        int resultCode = result.getReturnCode();
        boolean success = (resultCode == 0);
        if (success) {
            logger.info("Added launch entry {0} with command {1} to registry successfully", launchEntryKey, launchCommand);
        } else {
            throw new ExecResultException(result);
        }
    }

    /**
     * Wraps failures the same way, naming the executable path in the message.
     */
    @Override
    public void removeScheduledTasks(Path taskActionExecutablePath) throws Exception {
        try {
            removeScheduledTasksImpl(taskActionExecutablePath);
        } catch (Exception ex) {
            throw new Exception("Could not remove scheduled tasks that execute " + taskActionExecutablePath, ex);
        }
    }

    /**
     * The path is made absolute before it is passed to "remove_scheduled_tasks", so a relative
     * path resolves against the JVM's working directory.
     */
    private void removeScheduledTasksImpl(Path taskActionExecutablePath)
            throws IOException, InterruptedException, ExecResultException {
        File toolkitExecutableFile = getToolkitExecutableFile();

        ExecResult result = Util.exec(logger,
                toolkitExecutableFile.getAbsolutePath(),
                "remove_scheduled_tasks", taskActionExecutablePath.toAbsolutePath().toString());

        int resultCode = result.getReturnCode();
        boolean success = (resultCode == 0);
        if (success) {
            logger.info("Successfully removed scheduled tasks that execute {0}", taskActionExecutablePath);
        } else {
            throw new ExecResultException(result);
        }
    }

    /**
     * Returns the result of killAll: true when nothing matched or the kill succeeded, and false
     * when the kill command exited non-zero. Listing failures propagate after
     * getWindowsProcessList's single retry.
     */
    public boolean killMatchingProcessesStartedBefore(Set<Path> victimExecutables, Instant cutoff)
            throws IOException, InterruptedException {
        List<WindowsProcessInfo> victims = new ArrayList<>();
        for (WindowsProcessInfo proc : getWindowsProcessList()) {
            // toRealPath resolves links and requires the file to exist. victimExecutables must
            // therefore hold real paths to match, and a process whose executable cannot be
            // resolved is skipped. Only processes with a known creation time strictly before
            // cutoff are selected.
            Path exePath;
            try {
                exePath = Paths.get(proc.getExecutablePath()).toRealPath();
            } catch (IOException ex) {
                continue;
            }
            if (victimExecutables.contains(exePath)
                    && proc.getCreationTime().isPresent()
                    && proc.getCreationTime().get().isBefore(cutoff)) {
                victims.add(proc);
            }
        }
        logger.info("Killing {0} processes started before {1} matching executables {2}", victims.size(), cutoff.toString(),
                victimExecutables.stream().map(Path::toString).collect(Collectors.joining(",")));
        return killAll(victims);
    }

    /**
     * Runs "product_version <absolute path>" and trims the output before parsing. A non-zero exit
     * or unparsable text is logged and yields an empty Optional; only failures to run the helper
     * throw.
     */
    public Optional<ProductVersion> getProductVersion(Path executablePath) throws IOException, InterruptedException {
        File executableFile = getToolkitExecutableFile();
        logger.info("Executing get product version command");
        ExecResult result = Util.exec(logger,
                executableFile.getAbsolutePath(),
                "product_version", executablePath.toAbsolutePath().toString());
        int returnCode = result.getReturnCode();
        if (returnCode == 0) {
            String output = result.getOutput().trim();
            try {
                return Optional.of(new ProductVersion(output));
            } catch (IllegalArgumentException ex) {
                logger.warn("Cannot parse product version '" + output + "'", ex);
            }
        } else {
            logger.warn("Get product version command failed: exitCode=" + returnCode);
        }
        return Optional.empty();
    }

    public static final class ProductVersion implements Comparable<ProductVersion> {
        /**
         * Both constructors create this array with exactly four parts.
         */
        private final int[] version;

        /**
         * Example "10.2.5": "10" is read up to the dot at index 2 and start moves to 3; "2" is
         * read up to the dot at index 4; "5" has no following dot and ends parsing, leaving the
         * fourth part 0. A leading dot, an empty part as in "1..2", a minus sign, non-digit text
         * or a fifth part throw IllegalArgumentException (NumberFormatException is a subclass).
         */
        public ProductVersion(String text) {
            version = new int[4];
            for (int i = 0, start = 0; i < version.length; ++i, start += 1) {
                int dot = text.indexOf('.', start);
                if (dot == 0) {
                    throw new IllegalArgumentException();
                }
                if (dot < 0) {
                    version[i] = Integer.parseUnsignedInt(text.substring(start));
                    return;
                }
                version[i] = Integer.parseUnsignedInt(text.substring(start, dot));
                // Start is set to the dot here, and the loop's start += 1 then steps past it to
                // the next part.
                start = dot;
            }
            // More components than fit into the version array.
            throw new IllegalArgumentException();
        }

        /**
         * Copies up to four components and leaves the rest at 0; more than four throw. Values are
         * not range-checked.
         */
        public ProductVersion(int... components) {
            if (components.length > 4) {
                throw new IllegalArgumentException();
            }
            version = new int[4];
            System.arraycopy(components, 0, version, 0, components.length);
        }

        @Override
        public String toString() {
            return Arrays.stream(version)
                    .mapToObj(Integer::toString)
                    .collect(Collectors.joining("."));
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (other == null || getClass() != other.getClass()) {
                return false;
            }
            ProductVersion otherVersion = (ProductVersion)other;
            return Arrays.equals(version, otherVersion.version);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(version);
        }

        @Override
        public int compareTo(ProductVersion o) {
            for (int i = 0; i < version.length; ++i) {
                if (version[i] > o.version[i]) {
                    return 1;
                }
                if (version[i] < o.version[i]) {
                    return -1;
                }
            }
            return 0;
        }
    }
}
