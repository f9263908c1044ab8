package com.jalvelio.vss.scan;

/**
 * Creates the model once through the wrapped factory and returns that same model afterwards.
 */
public class MemoizeScanSelectionModelFactory implements ScanSelectionModelFactory
{
    private final ScanSelectionModelFactory factory;
    private ScanSelectionModel model;

    public MemoizeScanSelectionModelFactory(ScanSelectionModelFactory factory)
    {
        this.factory = factory;
    }

    @Override
    public ScanSelectionModel createModel()
    {
        // A null result from the wrapped factory is not kept, so the next call asks the wrapped
        // factory again.
        if (model == null)
        {
            model = this.factory.createModel();
        }
        return model;
    }
}
