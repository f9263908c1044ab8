/*
 * Groups up to five optional scripts in the slots pre, beforeSnapshotStart, afterSnapshotStart,
 * afterSnapshotClose and post. Instances are immutable. Jackson fills them through the annotated
 * constructor, and code fills them through the nested Builder. The Builder holds plain nullable
 * fields and wraps each one in an Optional only when build is called. builder(model) copies an
 * existing instance, so one slot can be replaced while the rest carry over. anyEnabled reports
 * whether at least one present script is switched on.
 */
package com.jalvelio.dto.scripts;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class ScriptTaskModel {

    private final Optional<PreScriptModel> pre;
    private final Optional<SimpleScriptModel> beforeSnapshotStart;
    private final Optional<SimpleScriptModel> afterSnapshotStart;
    private final Optional<SimpleScriptModel> afterSnapshotClose;
    private final Optional<SimpleScriptModel> post;

    /**
     * The no-argument form gives a model with every slot empty, so anyEnabled returns false.
     */
    public ScriptTaskModel() {
        this(Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
    }

    @JsonCreator
    public ScriptTaskModel(@JsonProperty("pre") Optional<PreScriptModel> pre,
                           @JsonProperty("beforeSnapshotStart") Optional<SimpleScriptModel> beforeSnapshotStart,
                           @JsonProperty("afterSnapshotStart") Optional<SimpleScriptModel> afterSnapshotStart,
                           @JsonProperty("afterSnapshotClose") Optional<SimpleScriptModel> afterSnapshotClose,
                           @JsonProperty("post") Optional<SimpleScriptModel> post) {
        this.pre = pre;
        this.beforeSnapshotStart = beforeSnapshotStart;
        this.afterSnapshotStart = afterSnapshotStart;
        this.afterSnapshotClose = afterSnapshotClose;
        this.post = post;
    }

    public Optional<PreScriptModel> getPre() {
        return pre;
    }

    public Optional<SimpleScriptModel> getBeforeSnapshotStart() {
        return beforeSnapshotStart;
    }

    public Optional<SimpleScriptModel> getAfterSnapshotStart() {
        return afterSnapshotStart;
    }

    public Optional<SimpleScriptModel> getAfterSnapshotClose() {
        return afterSnapshotClose;
    }

    public Optional<SimpleScriptModel> getPost() {
        return post;
    }

    /**
     * A derived check that JsonIgnore keeps out of JSON. Empty slots are skipped before isEnabled
     * is called. For example, if pre is present but disabled and post is present and enabled, the
     * result is true. If all five slots are empty, the result is false, because anyMatch on an
     * empty stream returns false.
     */
    @JsonIgnore
    public boolean anyEnabled() {
        return Stream.of(pre, beforeSnapshotStart, afterSnapshotStart, afterSnapshotClose, post)
                .filter(Optional::isPresent)
                .anyMatch(script -> script.get().isEnabled());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof rather than getClass, so a subclass instance can compare equal to this
        // one.
        if (!(o instanceof ScriptTaskModel)) return false;
        ScriptTaskModel that = (ScriptTaskModel) o;
        return Objects.equals(pre, that.pre) &&
                Objects.equals(beforeSnapshotStart, that.beforeSnapshotStart) &&
                Objects.equals(afterSnapshotStart, that.afterSnapshotStart) &&
                Objects.equals(afterSnapshotClose, that.afterSnapshotClose) &&
                Objects.equals(post, that.post);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pre, beforeSnapshotStart, afterSnapshotStart, afterSnapshotClose, post);
    }

    @Override
    public String toString() {
        return "ScriptTaskModel{" +
                "pre=" + pre +
                ", beforeSnapshotStart=" + beforeSnapshotStart +
                ", afterSnapshotStart=" + afterSnapshotStart +
                ", afterSnapshotClose=" + afterSnapshotClose +
                ", post=" + post +
                '}';
    }

    /**
     * Starts from an empty builder, and any slot that is never set builds as an empty Optional.
     */
    public static Builder builder() {
        return new Builder(null);
    }

    /**
     * Seeds the builder from an existing model. Passing null behaves like builder().
     */
    public static Builder builder(ScriptTaskModel model) {
        return new Builder(model);
    }

    public static class Builder {

        private PreScriptModel pre;
        private SimpleScriptModel beforeSnapshotStart;
        private SimpleScriptModel afterSnapshotStart;
        private SimpleScriptModel afterSnapshotClose;
        private SimpleScriptModel post;

        /**
         * A null model leaves every field null. Otherwise each present Optional is unwrapped into
         * its field and each empty one becomes null, the same encoding that build later reverses.
         */
        private Builder(ScriptTaskModel model) {
            if (model == null) {
                return;
            }

            pre = model.pre.orElse(null);
            beforeSnapshotStart = model.beforeSnapshotStart.orElse(null);
            afterSnapshotStart = model.afterSnapshotStart.orElse(null);
            afterSnapshotClose = model.afterSnapshotClose.orElse(null);
            post = model.post.orElse(null);
        }

        /**
         * Each setter overwrites one slot and returns the builder for chaining. Passing null
         * clears that slot, so builder(model).post(null).build() yields the same scripts with post
         * empty.
         */
        public Builder pre(PreScriptModel pre) {
            this.pre = pre;
            return this;
        }

        public Builder beforeSnapshotStart(SimpleScriptModel beforeSnapshotStart) {
            this.beforeSnapshotStart = beforeSnapshotStart;
            return this;
        }

        public Builder afterSnapshotStart(SimpleScriptModel afterSnapshotStart) {
            this.afterSnapshotStart = afterSnapshotStart;
            return this;
        }

        public Builder afterSnapshotClose(SimpleScriptModel afterSnapshotClose) {
            this.afterSnapshotClose = afterSnapshotClose;
            return this;
        }

        public Builder post(SimpleScriptModel post) {
            this.post = post;
            return this;
        }

        /**
         * Optional.ofNullable turns each null field into an empty Optional, so a model built here
         * never holds a null slot.
         */
        public ScriptTaskModel build() {
            return new ScriptTaskModel(
                    Optional.ofNullable(pre),
                    Optional.ofNullable(beforeSnapshotStart),
                    Optional.ofNullable(afterSnapshotStart),
                    Optional.ofNullable(afterSnapshotClose),
                    Optional.ofNullable(post));
        }
    }
}
