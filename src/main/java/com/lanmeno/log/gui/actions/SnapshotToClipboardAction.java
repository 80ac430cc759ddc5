package com.lanmeno.log.gui.actions;

import com.lanmeno.log.gui.utils.UIUtils;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

// input context: ClipboardTransferable
/**
 * Copies the graph shown to the clipboard as an image, through the ClipboardTransferable of the
 * view.
 */
public final class SnapshotToClipboardAction extends GlobalContextAction<ClipboardTransferable> {

    private SnapshotToClipboardAction() {
        super(ClipboardTransferable.class);
        putValue(NAME, "Copy Graph to Clipboard");
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, UIUtils.MENU_SHORTCUT_KEY_MASK | InputEvent.SHIFT_DOWN_MASK));
    }

    public static JMenuItem getMenuPresenter() {
        return new JMenuItem(new SnapshotToClipboardAction());
    }

    @Override
    protected void actionPerformed(ClipboardTransferable transferable) {
        transferable.copyToClipboard();
    }
}
