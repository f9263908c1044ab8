/*
 * Turns Windows system data into JSON entries for the selection-model editor. Both public methods
 * load the system model through the loader and pass it to contentSetObjectEntries. That method
 * always adds the process environment, and adds the profile list and registry exclusion list only
 * when a model was loaded. loadSet then wraps those entries, the same model and the given file set
 * in a new content set.
 */
package com.jalvelio.service.selectionmodel;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.settings.SettingStore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WindowsSystemSelectionModelEditorContentSetFactory implements SystemSelectionModelEditorContentSetFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(WindowsSystemSelectionModelEditorContentSetFactory.class);

    private static final String SYSTEM_USER_SID = "S-1-5-18";

    private final TreePathFactory treePathFactory;
    private final ObjectMapper objectMapper;
    private final FileService fileService;
    private final SystemService systemService;
    /**
     * Source of the optional Windows system model; an empty result leaves out the profile and
     * registry-exclusion entries.
     */
    private final WindowsSystemModelLoader windowsSystemModelLoader;
    private final StringResource stringResource;

    @Autowired
    public WindowsSystemSelectionModelEditorContentSetFactory(TreePathFactory treePathFactory,
                                                              ObjectMapper objectMapper,
                                                              FileService fileService,
                                                              SystemService systemService,
                                                              WindowsSystemModelLoader windowsSystemModelLoader,
                                                              StringResource stringResource) {
        this.treePathFactory = treePathFactory;
        this.objectMapper = objectMapper;
        this.fileService = fileService;
        this.systemService = systemService;
        this.windowsSystemModelLoader = windowsSystemModelLoader;
        this.stringResource = stringResource;
    }

    @Override
    public SelectionModelEditorContentSet loadSet(SettingStore settingStore, boolean defaultSet,
                                                  SelectionModelEditorFileSet fileSet) throws IOException {
        // The model is loaded once here, and the same Optional feeds both the entries and the
        // content set, so they cannot disagree about whether a model exists.
        Optional<WindowsSystemModel> windowsSystemModel = windowsSystemModelLoader.loadSystemModel();
        List<ContentSetObjectEntry> contentSetObjectEntries = contentSetObjectEntries(windowsSystemModel);
        return new SelectionModelEditorContentSet(treePathFactory, fileService, defaultSet, fileSet, windowsSystemModel, contentSetObjectEntries);
    }

    @Override
    public List<ContentSetObjectEntry> getContentSetObjectEntries() throws IOException {
        // Calls the loader again on every invocation instead of reusing a model from an earlier
        // loadSet call.
        Optional<WindowsSystemModel> windowsSystemModel = windowsSystemModelLoader.loadSystemModel();
        return contentSetObjectEntries(windowsSystemModel);
    }

    /**
     * Returns one entry when the model is absent and three when it is present, in the order
     * environment, profile list, registry excludes. Each entry pairs a key, a fixed file name and
     * Jackson-encoded bytes. A serialization failure from writeValueAsBytes is an IOException and
     * reaches the caller, so no partial list is returned.
     */
    private List<ContentSetObjectEntry> contentSetObjectEntries(Optional<WindowsSystemModel> windowsSystemModel) throws IOException {
        ImmutableMap<String, String> environment = systemService.getEnvironment();

        List<ContentSetObjectEntry> contentSetObjectEntries = Lists.newArrayList();

        contentSetObjectEntries.add(new ContentSetObjectEntry(ContentSetKey.ENVIRONMENT,
                treePathFactory.create("Environment.json"),
                objectMapper.writeValueAsBytes(environment)));

        // Without a model, the editor gets only Environment.json.
        if (windowsSystemModel.isPresent()) {
            WindowsSystemModel model = windowsSystemModel.get();
            contentSetObjectEntries.add(new ContentSetObjectEntry(ContentSetKey.PROFILE_LIST,
                    treePathFactory.create("ProfileList.json"),
                    objectMapper.writeValueAsBytes(model.getProfileList())));

            contentSetObjectEntries.add(new ContentSetObjectEntry(ContentSetKey.REGISTRY_EXCLUSION_LIST,
                    treePathFactory.create("RegistryExcludes.json"),
                    objectMapper.writeValueAsBytes(model.getRegistryExclusionList())));
        }

        return contentSetObjectEntries;
    }
}
