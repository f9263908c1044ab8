/*
 * Loads the default backup set into selection models and writes the User-layer rules of one or
 * more models back to a set file as XML. Loading starts from the editor built from the current
 * backup set over the given volumes, then clears the user rules on top-level volumes of the other
 * kind, so the local and network halves come back as separate models. Writing walks each model's
 * User layer with XmlVisitor. The visitor keeps a stack of elements, so nested nodes become nested
 * volume and folder elements under one shared selection root.
 */
package com.jalvelio.agentservice.backupset;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.agentservice.selection.SelectionModelEditorCreator;
import com.jalvelio.common.NetworkPath;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.Filter;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.ItemRuleType;
import com.jalvelio.selection.NodeRuleType;
import com.jalvelio.selection.StandardSelectionVisitor;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.service.files.StorageSystemFactory;
import com.jalvelio.service.filters.model.FilterService;
import com.jalvelio.shared.settings.SchedulerActiveSetting;
import com.jalvelio.shared.settings.SchedulerTimeSetting;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the default backup set (backupset.xml) into selection models and writes their user rules
 * back in the form BackupSetSelectionModelConfigurator reads.
 */
public class BackupSetIO {
    private static final Logger LOGGER = LoggerFactory.getLogger(BackupSetIO.class);

    public static final UUID DEFAULT_BACKUPSET_ID = BackupSetId.DEFAULT_GUID;

    /** Written sets carry the newest version the loader takes without replacing the selection. */
    private static final String VERSION = "8.0.0";

    private final FileService fileService;
    private final StorageSystemFactory storageSystemFactory;
    private final SelectionModelEditorCreator selectionModelEditorCreator;
    private final AccountSettingsManager accountSettingsManager;
    private final FilterService filterService;
    private final StringResource strRes;
    private final SchedulerActiveSetting schedulerActiveSetting;
    private final SchedulerTimeSetting schedulerTimeSetting;

    public BackupSetIO(FileService fileService, StorageSystemFactory storageSystemFactory,
            SelectionModelEditorCreator selectionModelEditorCreator, AccountSettingsManager accountSettingsManager,
            FilterService filterService, StringResource strRes, SchedulerActiveSetting schedulerActiveSetting,
            SchedulerTimeSetting schedulerTimeSetting) {
        this.fileService = fileService;
        this.storageSystemFactory = storageSystemFactory;
        this.selectionModelEditorCreator = selectionModelEditorCreator;
        this.accountSettingsManager = accountSettingsManager;
        this.filterService = filterService;
        this.strRes = strRes;
        this.schedulerActiveSetting = schedulerActiveSetting;
        this.schedulerTimeSetting = schedulerTimeSetting;
    }

    /**
     * The storage system is fetched from the factory on every call, so the volumes listed are
     * current at call time.
     */
    public Iterable<Volume> localVolumes() {
        return storageSystemFactory.getStorageSystem().listVolumes();
    }

    /** The selection of the default set over the machine's local volumes. */
    public BasicSelectionModel loadLocalSelectionModel() {
        return load(localVolumes(), false);
    }

    /** The selection of the default set over the given network shares. */
    public BasicSelectionModel loadNetworkSelectionModel(Iterable<String> networkPaths) {
        // Problems while adding a share are logged as warnings and do not stop the load; the
        // share's volume is still added to the list.
        IssueHandler issueHandler = issue -> LOGGER.warn("{}", issue);
        List<Volume> volumes = new ArrayList<>();
        for (String networkPath : networkPaths) {
            volumes.add(storageSystemFactory.getStorageSystem().addNetworkVolume(networkPath, issueHandler));
        }
        return load(volumes, true);
    }

    /** The set file holds both halves: the model keeps the user rules on the volumes of its own half. */
    private BasicSelectionModel load(Iterable<Volume> volumes, boolean network) {
        IssueHandler issueHandler = issue -> LOGGER.warn("{}", issue);
        // The editor holds the rules of the current set from the account's setting store, applied
        // over only the volumes passed in.
        BasicLayeredSelectionModelEditor editor = selectionModelEditorCreator
                .createFromCurrentBackupSet(accountSettingsManager.getSettingStore(), issueHandler)
                .apply(Optional.empty(), volumes);
        // Top-level paths belonging to the other half are gathered first and cleared only after
        // the whole traversal has finished.
        List<TreePath> otherHalf = new ArrayList<>();
        editor.build().getUserSelection().traverse(new StandardSelectionVisitor() {
            @Override
            public void visitGlobal(Filter filter) {
            }

            @Override
            public void visit(TreePath path, Optional<ItemRuleType> ruleType) {
            }

            @Override
            public void visit(TreePath path, Optional<NodeRuleType> ruleType, Iterable<ItemNameFilter> exclusionFilters,
                    Iterable<ItemNameFilter> inclusionFilters) {
                // Only volume-level paths (one element) are checked. For example, when loading the
                // network half, a local volume path is not a network path, so false != true holds
                // and the path is collected.
                if (path.getElementCount() == 1 && NetworkPath.isNetworkPath(path) != network) {
                    otherHalf.add(path);
                }
            }

            @Override
            public void leaveNode() {
            }
        });
        // The editor is built again after clearing, so the returned model no longer has user rules
        // on the other half's volumes.
        otherHalf.forEach(editor.getLayerEditor(Authority.User)::clearNode);
        return editor.build();
    }

    /**
     * Writes the user rules of the given models to one set file.
     */
    public void write(Path backupSetPath, BasicSelectionModel... models) throws IOException {
        Document document = DocumentHelper.createDocument();
        // Every model is written under this single root, so a local model and a network model
        // given together end up in one file.
        Element selection = document.addElement("selection");
        selection.addAttribute("version", VERSION);
        for (BasicSelectionModel model : models) {
            // Only the User layer is written; other authorities' rules are left out of the file.
            model.getLayer(Authority.User).traverse(new XmlVisitor(selection));
        }
        // The document is rendered to memory first, and writeCopy receives the complete bytes only
        // after rendering has succeeded.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        XMLWriter writer = new XMLWriter(bytes, OutputFormat.createPrettyPrint());
        writer.write(document);
        writer.close();
        fileService.writeCopy(backupSetPath, bytes.toByteArray());
        LOGGER.debug(strRes.getString("backupset.default") + " written to {}", backupSetPath);
    }

    private final class XmlVisitor implements StandardSelectionVisitor {
        /**
         * The top of the stack is the element new children are added to; the root stays at the
         * bottom.
         */
        private final Deque<Element> elements = new ArrayDeque<>();

        private XmlVisitor(Element root) {
            elements.push(root);
        }

        @Override
        public void visitGlobal(Filter filter) {
            // global filters belong to the filter model, not to the set
        }

        @Override
        public void visit(TreePath path, Optional<ItemRuleType> ruleType) {
            // Files are leaves and are never pushed. If no rule type is present, the element has
            // only a name and no select attribute.
            Element file = elements.peek().addElement("file").addAttribute("name", path.getName());
            // Inclusion and FilterInclusion are written as include; every other item rule type is
            // written as exclude.
            ruleType.ifPresent(type -> file.addAttribute("select",
                    type == ItemRuleType.Inclusion || type == ItemRuleType.FilterInclusion ? "include" : "exclude"));
        }

        @Override
        public void visit(TreePath path, Optional<NodeRuleType> ruleType, Iterable<ItemNameFilter> exclusionFilters,
                Iterable<ItemNameFilter> inclusionFilters) {
            Element node;
            // The empty path is the selection root, so its attributes and filters go onto the root
            // element and no new element is added.
            if (path.isEmpty()) {
                node = elements.peek();
            } else if (path.getElementCount() == 1) {
                // A volume whose name is empty is written with the name "/".
                node = elements.peek().addElement("volume").addAttribute("name", path.getName().isEmpty() ? "/" : path.getName());
            } else {
                node = elements.peek().addElement("folder").addAttribute("name", path.getName());
            }
            ruleType.ifPresent(type -> node.addAttribute("select", type == NodeRuleType.Inclusion ? "include" : "exclude"));
            addFilters(node, inclusionFilters, "include");
            addFilters(node, exclusionFilters, "exclude");
            // A push happens for every node, including the root case, so each pop in leaveNode
            // returns to the parent element.
            elements.push(node);
        }

        /**
         * Only filters that carry a rule id and are found in the filter service are written, by
         * their registered name; all others are skipped.
         */
        private void addFilters(Element node, Iterable<ItemNameFilter> filters, String select) {
            for (ItemNameFilter filter : filters) {
                if (filter.getRuleId().isPresent()) {
                    filterService.getFilter(filter.getRuleId().getAsLong()).ifPresent(registered ->
                            node.addElement("filter").addAttribute("name", registered.getName()).addAttribute("select", select));
                }
            }
        }

        @Override
        public void leaveNode() {
            // Closes the current node, so later siblings are added to its parent.
            elements.pop();
        }
    }
}
