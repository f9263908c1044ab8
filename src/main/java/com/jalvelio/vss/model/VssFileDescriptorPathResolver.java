/*
 * Turns a file-descriptor path string into a TreePath in four steps. First, %name% environment
 * variables are expanded through SystemService. Second, a path whose text starts with system32
 * gets the systemRoot variable value prepended. Third, the text is parsed and empty segments are
 * dropped. Finally, the SpecialPathResolver maps the result. The two-argument constructor passes
 * an identity resolver, so the parsed path is returned as is.
 */
package com.jalvelio.vss.model;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.system.SystemService;
import com.google.common.base.Preconditions;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VssFileDescriptorPathResolver implements VssPathResolver {

    private static final Logger LOGGER = LoggerFactory.getLogger(VssFileDescriptorPathResolver.class);

    private final SystemService service;

    private final TreePathFactory treePathFactory;

    private final SpecialPathResolver specialPathResolver;

    public VssFileDescriptorPathResolver(SystemService service, TreePathFactory treePathFactory) {
        this(service, treePathFactory, path -> path);
    }

    public VssFileDescriptorPathResolver(SystemService service, TreePathFactory treePathFactory, SpecialPathResolver specialPathResolver) {
        this.service = service;
        this.treePathFactory = treePathFactory;
        this.specialPathResolver = specialPathResolver;
    }

    @Override
    public TreePath resolve(String path) {
        // Expansion runs before the root fix, so a variable whose value begins with system32 also
        // gets the system root prepended.
        String expandedPath = fixInvalidRoot(expandPath(path));

        TreePath treePath = treePathFactory.parse(expandedPath);

        // drop empty path elements
        treePath = treePath.removeAll("");

        return specialPathResolver.resolve(treePath);
    }

    String fixInvalidRoot(String path) {
        // paths rooted at system32 get the system root prepended
        if (path.toLowerCase().startsWith("system32")) {
            LOGGER.debug("Encountered path with system32 as root, prepending %systemRoot% to '{}'", path);
            String systemRootVariableName = "systemRoot";
            return service.getEnvironmentVariable(systemRootVariableName) + File.separatorChar + path;
        }

        return path;
    }

    String expandPath(String path) {
        // expands the first %name% pair, then recurses on the result
        int firstIndex = path.indexOf("%");
        if (firstIndex == -1) {
            return path;
        }

        // String.replace substitutes every occurrence of that %name%, not only the first, and the
        // recursion ends once no % remains. A variable value that itself contains % is expanded
        // again in the next round.
        int secondIndex = path.indexOf("%", firstIndex + 1);

        // An odd number of % throws IllegalArgumentException, "%%" throws IllegalStateException
        // from the empty-name check, and a null variable value throws NullPointerException. For
        // example, "%windir%\x" with windir set to C:\Windows yields "C:\Windows\x".
        Preconditions.checkArgument(secondIndex != -1, "expandString requires a string with an even number of '%', remaining string is: %s", path);

        String strName = path.substring(firstIndex + 1, secondIndex);

        Preconditions.checkState(!strName.isEmpty(), "variableName empty");

        String strValue = service.getEnvironmentVariable(strName);
        Preconditions.checkNotNull(strValue, "variableValue of %s is null", strName);

        return expandPath(path.replace("%" + strName + "%", strValue));
    }
}
