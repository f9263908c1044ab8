/*
 * Runs WindowsSystemModelConfigurator over a system model with two user profiles and, through
 * proxies, records each path passed to excludeNode on the system selection editor. A temp path
 * written with %USERPROFILE% must expand to its own profile's folder, an absolute temp path must
 * stay as given, and both must come in profile order.
 */
package com.jalvelio.service.selectionmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.StandardSelectionEditor;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class WindowsSystemModelConfiguratorTest {

    @Test
    void eachProfileTempPathIsExpandedWithItsOwnProfile() {
        TreePathFactory treePathFactory = new TreePathFactory(false);
        WindowsSystemModel model = new WindowsSystemModel();
        // Profile a's temp path uses the variable; profile b's is absolute on another drive.
        model.getProfileList().add(profile("C:\\Users\\a", "%USERPROFILE%\\AppData\\Local\\Temp"));
        model.getProfileList().add(profile("C:\\Users\\b", "D:\\Temp"));

        List<TreePath> excluded = new ArrayList<>();
        // The proxy records the first argument of every excludeNode call and returns null from all
        // methods.
        StandardSelectionEditor system = (StandardSelectionEditor) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {StandardSelectionEditor.class}, (proxy, method, args) -> {
                    if (method.getName().equals("excludeNode")) {
                        excluded.add((TreePath) args[0]);
                    }
                    return null;
                });
        // Every method of the layered editor returns the recording system editor, so whichever
        // layer is asked for leads to it.
        LayeredSelectionModelEditor editor = (LayeredSelectionModelEditor) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {LayeredSelectionModelEditor.class}, (proxy, method, args) -> system);

        // Drive list C:, the model present, a path function that returns its input, and a supplier
        // answering false; configure gets a null second argument.
        new WindowsSystemModelConfigurator(treePathFactory, () -> List.of("C:"), Optional.of(model), path -> path,
                StringResource.UNUSED, () -> false).configure(editor, null);

        assertEquals(List.of(treePathFactory.parse("C:\\Users\\a\\AppData\\Local\\Temp"), treePathFactory.parse("D:\\Temp")),
                excluded);
    }

    /**
     * Profile with the given image path and temp path; its other fields keep their defaults.
     */
    private static UserProfile profile(String imagePath, String tempPath) {
        UserProfile profile = new UserProfile();
        profile.setProfileImagePath(imagePath);
        profile.setProfileTempPath(tempPath);
        return profile;
    }
}
