/*
 * A mutable holder of the current FsrModel, created once in FsrFeatureConfig and shared by the
 * feature service and the customizer. Changes replace the whole immutable model.
 */
package com.jalvelio.service.fsr;

public class FsrModelEditor
{
    private FsrModel model;

    public FsrModelEditor(FsrModel model)
    {
        this.model = model;
    }

    public FsrModel getModel()
    {
        return model;
    }

    public void setModel(FsrModel model)
    {
        this.model = model;
    }
}
