package com.tormelia.backoffice;

/**
 * A printer model as an item of a spinner.
 */
public class SpnModelsItem {
    private final int modelConstant;

    public SpnModelsItem(int modelConstant) {
        this.modelConstant = modelConstant;
    }

    public int getModelConstant() {
        return modelConstant;
    }
}
