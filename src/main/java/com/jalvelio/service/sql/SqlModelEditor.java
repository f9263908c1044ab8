/*
 * Holds the SQL feature's mutable state, a list of servers and a layered selection editor, and
 * builds an SqlModel from both through the helper on demand. Node edits always target the User
 * authority layer and accept only paths of one to three elements. includeAll marks the selection
 * root in whichever layer it is given.
 */
package com.jalvelio.service.sql;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.vss.VssModelEditor;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.sql.Server;
import com.jalvelio.sql.SqlModel;
import com.jalvelio.sql.SqlPathSupport;
import com.jalvelio.sql.SqlServerUpdateCommand;
import com.google.common.collect.Lists;

import java.util.List;

public class SqlModelEditor implements VssModelEditor {

    private final SqlPathSupport sqlPathSupport;
    private final SqlModelHelper sqlModelHelper;
    /**
     * getServers returns this same mutable list, so callers and update commands work on it
     * directly.
     */
    private final List<Server> servers;
    private final BasicLayeredSelectionModelEditor modelEditor;

    public SqlModelEditor(SqlPathSupport sqlPathSupport, SqlModelHelper sqlModelHelper) {
        // Starts with an empty server list sized for one server and an empty selection.
        this(sqlPathSupport, sqlModelHelper, Lists.newArrayListWithExpectedSize(1), new BasicLayeredSelectionModelEditor());
    }

    /**
     * Keeps the given list and editor as they are, so the caller shares this state.
     */
    public SqlModelEditor(SqlPathSupport sqlPathSupport, SqlModelHelper sqlModelHelper, List<Server> servers, BasicLayeredSelectionModelEditor selectionModelEditor) {
        this.sqlPathSupport = sqlPathSupport;
        this.sqlModelHelper = sqlModelHelper;
        this.servers = servers;
        this.modelEditor = selectionModelEditor;
    }

    @Override
    public SqlModel build() {
        return sqlModelHelper.createModel(servers, modelEditor.build());
    }

    @Override
    public void includeAll(Authority authority) {
        modelEditor.getLayerEditor(authority)
                .includeNode(sqlPathSupport.getSelectionRoot());
    }

    public boolean isSelectionEmpty() {
        // Builds the selection on every call and treats it as empty when it has no inclusion
        // roots.
        return !modelEditor.build().hasInclusionRoots();
    }

    /**
     * Package-private, and duplicates are not checked.
     */
    void addServer(Server server) {
        servers.add(server);
    }

    public List<Server> getServers() {
        return servers;
    }

    public BasicLayeredSelectionModelEditor getSelectionEditor() {
        return modelEditor;
    }

    public void include(TreePath treePath) {
        // Paths of 1, 2 or 3 elements are accepted. For example, a four-element path throws
        // IllegalStateException before the selection is touched.
        switch(treePath.getElementCount()) {
            case 1:
            case 2:
            case 3:
                modelEditor.getLayerEditor(Authority.User).includeNode(treePath);
                break;
            default:
                throw new IllegalStateException("Invalid number of elements to describe domain object");
        }
    }

    public void exclude(TreePath treePath) {
        switch(treePath.getElementCount()) {
            case 1:
            case 2:
            case 3:
                modelEditor.getLayerEditor(Authority.User).excludeNode(treePath);
                break;
            default:
                throw new IllegalStateException("Invalid number of elements to describe domain object");
        }
    }

    public void remove(TreePath treePath) {
        // All three accepted depths call removeNode in the same way, so this behaves like the
        // grouped cases in the other methods.
        switch(treePath.getElementCount()) {
            case 1:
                modelEditor.getLayerEditor(Authority.User).removeNode(treePath);
                break;
            case 2:
                modelEditor.getLayerEditor(Authority.User).removeNode(treePath);
                break;
            case 3:
                modelEditor.getLayerEditor(Authority.User).removeNode(treePath);
                break;
            default:
                throw new IllegalStateException("Invalid number of elements to describe domain object");
        }
    }

    public void clear(TreePath treePath) {
        switch(treePath.getElementCount()) {
            case 1:
            case 2:
            case 3:
                modelEditor.getLayerEditor(Authority.User).clearNode(treePath);
                break;
            default:
                throw new IllegalStateException("Invalid number of elements to describe domain object");
        }
    }

    public void updateServers(List<Server> newServers) {
        SqlServerUpdateCommand command = new SqlServerUpdateCommand(sqlPathSupport, getServers(), modelEditor.build());
        command.update(newServers);
    }
}
