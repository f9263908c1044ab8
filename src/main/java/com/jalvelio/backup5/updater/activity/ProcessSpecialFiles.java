/*
 * Applies file operations from the file-system metadata to the machine: copies from the source
 * directory, rendered templates, hard links and symbolic links. Before any of them writes a
 * destination, an existing file there is moved aside. buildModel turns the metadata into a Model
 * of resolved paths. prepareTemplates must render the templates into a shared temp directory
 * before perform runs, which then handles copies, templates, hard links and symlinks in that
 * order. Each file moved aside becomes a ".bak" sibling recorded as a RollbackMove, so rollback
 * can restore it and getBackupFiles can list the backups.
 */
package com.jalvelio.backup5.updater.activity;

import com.jalvelio.backup5.updater.AppLocations;
import com.jalvelio.backup5.updater.util.Logger;
import com.talrotro.shared.fsmeta.FsMetaIO;
import com.talrotro.shared.fsmeta.Variables;
import com.talrotro.shared.fsmeta.model.CopyOrigin;
import com.talrotro.shared.fsmeta.model.FsMetaExtractor;
import com.talrotro.shared.fsmeta.model.Location;
import com.talrotro.shared.fsmeta.model.LocationName;
import com.talrotro.shared.fsmeta.model.ReplacementPolicy;
import com.talrotro.shared.fsmeta.model.Tag;
import com.talrotro.shared.util.JsonParseException;
import com.talrotro.shared.util.StringInterpolator;
import com.zenremex.shared.templates.TemplateFailedException;
import com.zenremex.shared.templates.TemplateProcessor;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class ProcessSpecialFiles extends AbstractUpdaterActivity {
    private final Model model;
    private final Path sourceDir;
    private final TemplateProcessor templateProcessor;
    /**
     * Filled by backupFile in the order backups happen. rollback replays the entries in that same
     * order, and getBackupFiles reads their .bak paths.
     */
    private final List<RollbackMove> rollbackMoves = new ArrayList<>();
    /**
     * Created lazily by getTemplateDir and shared by prepareTemplates and doTemplates, so both
     * resolve the same rendered files.
     */
    private Path templateDir;

    public ProcessSpecialFiles(Model model, File sourceDir, TemplateProcessor templateProcessor, Logger logger) {
        super(logger);
        this.model = model;
        this.sourceDir = sourceDir.toPath();
        this.templateProcessor = templateProcessor;
    }

    /**
     * Renders each template into the temp directory under its resource name. Checked failures are
     * wrapped in a RuntimeException, which stops at the first template that fails.
     */
    public void prepareTemplates() {
        try {
            for (TemplateModel m : model.templates) {
                Path f = getTemplateDir().resolve(m.fromResource);
                logger.info("Processing template {0} into {1}", m.fromResource, f);
                // deleteOnExit removes paths in reverse order of registration, so this file is
                // deleted before the directory registered in getTemplateDir, which lets the
                // directory deletion succeed.
                f.toFile().deleteOnExit();
                templateProcessor.processTemplate(m.fromResource, f);
            }
        } catch (IOException | TemplateFailedException ex) {
            throw new RuntimeException("Error processing template files", ex);
        }
    }

    @Override
    public void perform() {
        // An exception from one step skips the steps after it. Backups made so far stay recorded,
        // so rollback can still restore them.
        doCopies();
        doTemplates();
        doHardlinks();
        doSymlinks();
    }

    /**
     * Moves each .bak file back over its original path, trying an atomic move first. An error is
     * logged for that entry and the loop continues with the rest. Destinations that had no earlier
     * file were never recorded, so files newly created there stay in place.
     */
    public void rollback() {
        for (RollbackMove r : rollbackMoves) {
            try {
                try {
                    Files.move(r.from, r.to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException ignored) {
                    logger.debug("Atomic move not supported executing rollback move of {0} to {1}", r.from, r.to);
                    Files.move(r.from, r.to, StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (Exception ex) {
                logger.error("Error executing rollback move of " + r.from + " to " + r.to, ex);
            }
        }
    }

    /**
     * Returns the .bak paths, which are the from side of each recorded move.
     */
    public List<Path> getBackupFiles() {
        return rollbackMoves.stream()
                .map(rb -> rb.from)
                .collect(Collectors.toList());
    }

    public static ProcessSpecialFiles.Model buildModel(AppLocations locations, Set<Tag> tags) throws IOException, JsonParseException {
        return new ProcessSpecialFiles.ModelFactory(locations, tags).build();
    }

    private Path getTemplateDir() throws IOException {
        if (null == templateDir) {
            templateDir = Files.createTempDirectory("templates-");
            templateDir.toFile().deleteOnExit();
        }
        return templateDir;
    }

    /**
     * fromRel is resolved against sourceDir only here, so the model keeps copy sources relative.
     */
    private void doCopies() {
        for (CopyModel m : model.copies) {
            Path src = sourceDir.resolve(m.fromRel);
            copyFile(src, m.to);
        }
    }

    private void doTemplates() {
        try {
            for (TemplateModel m : model.templates) {
                Path f = getTemplateDir().resolve(m.fromResource);
                copyFile(f, m.to);
            }
        } catch (IOException ex) {
            throw new RuntimeException("Error copying template files", ex);
        }
    }

    /**
     * Copies the source once to the first destination, then hard-links every other destination to
     * that copy. An entry with no destinations is skipped. Example: to = [a, b, c] copies into a,
     * then links b and c to a.
     */
    private void doHardlinks() {
        for (HardlinkModel m : model.hardlinks) {
            Path src = sourceDir.resolve(m.fromRel);
            Iterator<Path> it = m.to.iterator();
            if (!it.hasNext()) continue;
            Path firstCopy = it.next();
            copyFile(src, firstCopy);
            while (it.hasNext()) {
                hardlinkFile(it.next(), firstCopy);
            }
        }
    }

    /**
     * A failed backup is fatal. A failed link falls back to a plain copy of the target. If that
     * also fails, the copy error is added as suppressed to the link error and rethrown.
     */
    private void hardlinkFile(Path link, Path target) {
        logger.info("Creating hard link from {0} to {1}", link, target);
        try {
            backupFile(link);
        } catch (IOException ex) {
            throw new RuntimeException("Error backing up " + link, ex);
        }
        try {
            Files.createLink(link, target);
        } catch (IOException ex) {
            logger.warn("Error creating hard link from " + link + " to " + target + ". Trying copy instead.", ex);
            try {
                Files.copy(target, link, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            } catch (IOException ex2) {
                ex.addSuppressed(ex2);
                throw new RuntimeException("Error creating hard link from " + link + " to " + target, ex);
            }
        }
    }

    /**
     * The existing destination is moved aside first, so the copy writes a fresh file.
     * COPY_ATTRIBUTES carries over the source's attributes.
     */
    private void copyFile(Path src, Path dst) {
        try {
            logger.info("Copying {0} to {1}", src, dst);
            backupFile(dst);
            Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        } catch (IOException ex) {
            throw new RuntimeException("Error copying " + src + " to " + dst, ex);
        }
    }

    private void doSymlinks() {
        for (SymlinkModel m : model.symlinks) {
            try {
                // m.to is the link path and m.from is what the link points to. Unlike hard links,
                // there is no copy fallback here.
                logger.info("Creating symbolic link from {0} to {1}", m.to, m.from);
                backupFile(m.to);
                Files.createSymbolicLink(m.to, m.from);
            } catch (IOException ex) {
                throw new RuntimeException("Error creating symbolic link from " + m.to + " to " + m.from, ex);
            }
        }
    }

    /**
     * A missing path records nothing. Example: /x/app.conf becomes /x/app.conf.bak, recorded as
     * RollbackMove(/x/app.conf.bak, /x/app.conf). An existing .bak is replaced.
     */
    private void backupFile(Path orig) throws IOException {
        if (!Files.exists(orig)) {
            return;
        }
        String bakName = orig.getFileName().toString() + ".bak";
        Path bak = orig.getParent().resolve(bakName);
        Files.move(orig, bak, StandardCopyOption.REPLACE_EXISTING);
        rollbackMoves.add(new RollbackMove(bak, orig));
    }

    public static class Model {
        private final List<CopyModel> copies;
        private final List<TemplateModel> templates;
        private final List<HardlinkModel> hardlinks;
        private final List<SymlinkModel> symlinks;

        private Model(List<CopyModel> copies, List<TemplateModel> templates, List<HardlinkModel> hardlinks, List<SymlinkModel> symlinks) {
            this.copies = copies;
            this.templates = templates;
            this.hardlinks = hardlinks;
            this.symlinks = symlinks;
        }

        /**
         * Returns the union of the relative names that copies and hard links read from sourceDir,
         * with duplicates collapsed. Templates are not included because they come from template
         * resources.
         */
        public Set<String> getRequiredFiles() {
            Set<String> copyFiles = copies.stream()
                    .map(cp -> cp.fromRel)
                    .collect(Collectors.toSet());
            Set<String> hardlinkFiles = hardlinks.stream()
                    .map(hl -> hl.fromRel)
                    .collect(Collectors.toSet());
            copyFiles.addAll(hardlinkFiles);
            return copyFiles;
        }
    }

    private static class CopyModel {
        final String fromRel;
        final Path to;

        CopyModel(String fromRel, Path to) {
            this.fromRel = fromRel;
            this.to = to;
        }
    }

    private static class TemplateModel {
        final String fromResource;
        final Path to;

        TemplateModel(String fromResource, Path to) {
            this.fromResource = fromResource;
            this.to = to;
        }
    }

    /**
     * Only the first destination in to receives a real copy; the later ones become links to it.
     */
    private static class HardlinkModel {
        final String fromRel;
        final List<Path> to;

        HardlinkModel(String fromRel, List<Path> to) {
            this.fromRel = fromRel;
            this.to = to;
        }
    }

    /**
     * from is the link target and to is the link path.
     */
    private static class SymlinkModel {
        final Path from;
        final Path to;

        SymlinkModel(Path from, Path to) {
            this.from = from;
            this.to = to;
        }
    }

    /**
     * Builds a Model from metadata loaded with FsMetaIO.load and filtered by tags. Paths are
     * interpolated with the install and config directories.
     */
    private static class ModelFactory {
        private final FsMetaExtractor extractor;
        private final StringInterpolator<Variables> vars;
        private final AppLocations locations;
        private final Set<Tag> tags;

        ModelFactory(AppLocations locations, Set<Tag> tags) throws IOException {
            this.locations = locations;
            this.tags = tags;
            extractor = new FsMetaExtractor(FsMetaIO.load());
            vars = ModelFactory.getVariableInterpolator(locations);
        }

        com.jalvelio.backup5.updater.activity.ProcessSpecialFiles.Model build() {
            List<CopyModel> copyModels = new ArrayList<>();
            List<TemplateModel> templateModels = new ArrayList<>();
            List<HardlinkModel> hardlinkModels = new ArrayList<>();
            List<SymlinkModel> symlinkModels = new ArrayList<>();
            // Copies and hard links are limited to CopyOrigin.CLIENT, and templates to
            // ReplacementPolicy.ALWAYS. Copy and hard-link sources stay relative strings, while
            // their destinations get a base. Symlinks apply the base to both ends, so a relative
            // link target becomes absolute.
            for (LocationName ln : LocationName.values()) {
                for (FsMetaExtractor.CopyInfo ci : extractor.getCopies(ln, CopyOrigin.CLIENT, tags)) {
                    Path base = getBase(locations, ci.getLocation());
                    String from = vars.interpolate(ci.getFrom());
                    Path to = applyBase(vars.interpolate(ci.getTo()), base);
                    copyModels.add(new CopyModel(from, to));
                }
                for (FsMetaExtractor.TemplateInfo ti : extractor.getTemplates(ln, tags, p -> p == ReplacementPolicy.ALWAYS)) {
                    Path base = getBase(locations, ti.getLocation());
                    Path to = applyBase(vars.interpolate(ti.getTo()), base);
                    templateModels.add(new TemplateModel(ti.getFrom(), to));
                }
                for (FsMetaExtractor.HardlinkInfo hi : extractor.getHardlinks(ln, CopyOrigin.CLIENT, tags)) {
                    Path base = getBase(locations, hi.getLocation());
                    List<Path> to = hi.getTo().stream()
                            .map(p -> applyBase(vars.interpolate(p), base))
                            .collect(Collectors.toList());
                    String from = vars.interpolate(hi.getFrom());
                    hardlinkModels.add(new HardlinkModel(from, to));
                }
                for (FsMetaExtractor.SymlinkInfo si : extractor.getSymlinks(ln, tags)) {
                    Path base = getBase(locations, si.getLocation());
                    Path from = applyBase(vars.interpolate(si.getFrom()), base);
                    Path to = applyBase(vars.interpolate(si.getTo()), base);
                    symlinkModels.add(new SymlinkModel(from, to));
                }
            }
            return new com.jalvelio.backup5.updater.activity.ProcessSpecialFiles.Model(copyModels, templateModels, hardlinkModels, symlinkModels);
        }

        private static StringInterpolator<Variables> getVariableInterpolator(AppLocations locations) {
            StringInterpolator<Variables> vars = new StringInterpolator<>(Variables.class);
            vars.set(Variables.INSTALL_DIR, locations.getInstallDir().getAbsolutePath());
            vars.set(Variables.CONFIG_DIR, locations.getConfigDir().getAbsolutePath());
            return vars;
        }

        /**
         * LAUNCH is fixed to /Library/LaunchDaemons. ABSOLUTE requires the location to carry an
         * explicit base, otherwise an AssertionError is thrown.
         */
        private static Path getBase(AppLocations locations, Location loc) {
            switch (loc.getName()) {
                case LOG:
                    return locations.getLogDir().toPath();
                case DATA:
                    return locations.getSharedProgramDataDir().toPath();
                case LAUNCH:
                    return Paths.get("/Library/LaunchDaemons");
                case ABSOLUTE:
                    if (!loc.getBase().isPresent()) {
                        throw new AssertionError();
                    } else {
                        return Paths.get(loc.getBase().get());
                    }
                case BRAND:
                    return locations.getBrandDir().toPath();
                case CONFIG:
                    return locations.getConfigDir().toPath();
                case INSTALL:
                    return locations.getInstallDir().toPath();
                default:
                    throw new AssertionError("Unimplemented location " + loc.getName());
            }
        }

        /**
         * Example: base /opt/app with "lib/x.jar" gives /opt/app/lib/x.jar, while "/etc/x" stays
         * as it is. A null base leaves the path unchanged.
         */
        private static Path applyBase(String path, Path base) {
            Path p = Paths.get(path);
            if (null != base && !p.isAbsolute()) {
                return base.resolve(p);
            }
            return p;
        }
    }

    /**
     * from is the .bak path and to is the original location it is restored to.
     */
    private static class RollbackMove {
        final Path from;
        final Path to;

        RollbackMove(Path from, Path to) {
            this.from = from;
            this.to = to;
        }
    }
}
