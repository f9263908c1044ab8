/*
 * Holds one BasicStandardSelectionEditor per Authority and builds them into a BasicSelectionModel.
 * Editors start empty or from an existing model's layers. Both merge and copy call build first and
 * work from the model it returns, one layer at a time.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.selection.Authority;
import com.jalvelio.selection.LayeredSelectionModelEditor;

import java.util.EnumMap;
import java.util.Map;

public class BasicLayeredSelectionModelEditor implements LayeredSelectionModelEditor {
    /**
     * EnumMap iterates in Authority declaration order, which build passes on to the model.
     */
    private final Map<Authority, BasicStandardSelectionEditor> layers = new EnumMap<>(Authority.class);

    public BasicLayeredSelectionModelEditor() {
        for (Authority authority : Authority.values()) {
            layers.put(authority, new BasicStandardSelectionEditor(authority));
        }
    }

    public BasicLayeredSelectionModelEditor(BasicSelectionModel model) {
        for (Authority authority : Authority.values()) {
            layers.put(authority, new BasicStandardSelectionEditor(model.getLayer(authority)));
        }
    }

    @Override
    public BasicStandardSelectionEditor getLayerEditor(Authority authority) {
        // Both constructors fill every Authority, so any Authority value finds an editor.
        return layers.get(authority);
    }

    /**
     * Adds the rules of other to this editor, layer by layer, and returns this editor.
     */
    public BasicLayeredSelectionModelEditor merge(BasicLayeredSelectionModelEditor other) {
        // other is built into a model first, and each of its layers is merged into the matching
        // editor here; this editor is changed in place and returned for chaining.
        BasicSelectionModel model = other.build();
        for (Authority authority : Authority.values()) {
            layers.get(authority).merge(model.getLayer(authority));
        }
        return this;
    }

    public BasicLayeredSelectionModelEditor copy() {
        // Builds this editor into a model and seeds a new editor from that model's layers.
        return new BasicLayeredSelectionModelEditor(build());
    }

    @Override
    public BasicSelectionModel build() {
        Map<Authority, BasicStandardSelection> built = new EnumMap<>(Authority.class);
        layers.forEach((authority, editor) -> built.put(authority, editor.build()));
        return new BasicSelectionModel(built);
    }
}
