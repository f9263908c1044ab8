/*
 * Window and UI state written with Java serialization: main window bounds and extended state,
 * search dialog size, look-and-feel name, pane flags and log font. The placement rectangle is
 * rebuilt from four ints on each call, and a search dialog size that was never set falls back to a
 * default.
 */
package com.jalvelio.ui.app;

import com.jalvelio.ui.log.LogSettings;
import com.jalvelio.ui.splash.SplashSettings;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.io.Serializable;

public class UiAppSettings implements Serializable, SplashSettings, LogSettings {

	/**
	 * Already-saved files can only be read back while this value stays the same.
	 */
	private static final long serialVersionUID = 8526559729986612234L;
	
	private int mainx, mainy, mainh, mainw, extendedState;
	private Dimension searchDialogSize;
	private String lnf;
	boolean showhelppane;
	/**
	 * The summary starts shown; the splash and log settings interfaces read and change it through
	 * the overrides below.
	 */
	boolean summaryShown = true;
	private Font logFont;

	public UiAppSettings() {
		super();
		showhelppane = false;
	}
	
	@Override
	public Rectangle getPlacement() {
		return new Rectangle(mainx, mainy, mainw, mainh);
	}
	
	public int getExtendedState() {
		return extendedState;
	}

	public void setPlacement(int x, int y, int w, int h) {
		mainx = x;
		mainy = y;
		mainw = w;
		mainh = h;
	}

	public void setExtendedState(int extendedState) {
		this.extendedState = extendedState;
	}

	public Dimension getSearchDialogSize() {
		if (searchDialogSize == null) {
			// 700 x 500 is returned while nothing has been stored, and that default is never
			// written into the field.
			return new Dimension(700, 500);
		}
		return searchDialogSize;
	}

	public void setSearchDialogSize(Dimension searchDialogSize) {
		this.searchDialogSize = searchDialogSize;
	}

	public void setLookAndFeel(String lnf) {
		this.lnf = lnf;
	}

	@Override
	public boolean isSummaryShown() {
		return summaryShown;
	}

	@Override
	public void setSummaryShown(boolean summaryShown) {
		this.summaryShown = summaryShown;
	}

        public void setLogFont(Font logFont) {
            this.logFont = logFont;
        }
}
