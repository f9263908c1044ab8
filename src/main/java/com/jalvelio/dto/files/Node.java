/*
 * Mutable JSON tree node with a name, one optional nested node and a list of leaves. The
 * constructor swaps a null children list for an empty one, so getChildren and toString never see
 * null.
 */
package com.jalvelio.dto.files;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_EMPTY;

@JsonInclude(NON_EMPTY)
public class Node {

    @JsonProperty(required = true)
    private final String name;

    /**
     * Not final, unlike the other fields, so setNode can attach or replace the nested node after
     * construction.
     */
    @JsonProperty(required = false)
    private Node node;

    @JsonProperty(required = false)
    private final List<Leaf> children;

    @JsonCreator
    public Node(@JsonProperty("name") String name, @JsonProperty("node") Node node, @JsonProperty("children") List<Leaf> children) {
        this.name = name;
        this.node = node;
        this.children = children == null ? Collections.<Leaf>emptyList() : children;
    }

    public String getName() {
        return name;
    }

    public void setNode(Node node) {
        this.node = node;
    }

    public Node getNode() {
        return node;
    }

    public List<Leaf> getChildren() {
        return children;
    }

    @Override
    public String toString() {
        // Omits node when it is null and children when the list is empty; for example, a bare node
        // named x prints as Node{name='x'}.
        return  "Node{" +
                "name='" + name + '\'' +
                (node != null ? ", node=" + node : "")+
                (!children.isEmpty() ? ", children=" + children : "")  +
                '}';
    }

}
