/*
 * Shows a two-column name/value summary in a Swing table and rebuilds it from the converter
 * whenever the converter or the display time model reports a change. Listeners are registered in
 * addNotify and removed in removeNotify, so updates arrive only while the panel is displayed. On
 * each rebuild, SummaryCallback appends rows to a fresh model and records the row index of each
 * section title in groupHeaders. The table's paint override and CellRenderer read that list to
 * draw separator lines and bold titles. A TextSearchContextImpl drives the bottom search panel and
 * a wrap-around row search.
 */
package com.lanmeno.log.gui.ui;

import com.lanmeno.log.gui.markup.api.HTMLMarkup;
import com.lanmeno.log.gui.markup.impl.TextHighlightProvider;
import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.DisplayTimeModel;
import com.lanmeno.log.gui.model.TextSearchContext;
import com.lanmeno.log.gui.model.spi.LogSummaryToUIModelConverter;
import com.lanmeno.log.gui.model.spi.TextProvider;
import com.lanmeno.log.gui.model.spi.TooltipProvider;
import com.lanmeno.log.gui.utils.UIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.accessibility.AccessibleText;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.openide.util.Lookup;

public final class LogSummaryPanel extends ContentPanel implements ChangeListener
{

	private final JTable table;
	/**
	 * Row indexes of section-title rows in the current model; cleared and refilled on every
	 * rebuild.
	 */
	private final List<Integer> groupHeaders = new ArrayList<>();
	/**
	 * One label reused as the renderer component for every section-title cell; its bold font is
	 * derived in addNotify.
	 */
	private final JLabel groupHeader;
	private final TextSearchPanel searchPanel;
	private final LogSummaryToUIModelConverter summaryConverter;

	/**
	 * Looked up again on every addNotify and may be null, so each use is null-checked.
	 */
	private DisplayTimeModel dtm;
	
	private LogSummaryPanel(LogSummaryToUIModelConverter summaryConverter)
	{
		super(Lookup.EMPTY);
		setLayout(new BorderLayout());
		this.summaryConverter = summaryConverter;

		groupHeader = new JLabel();
		groupHeader.setBorder(new EmptyBorder(0, 5, 0, 0));

		DefaultTableModel model = new DefaultTableModel(0, 2);
		table = new JTable(model)
		{
			@Override
			public boolean getScrollableTracksViewportWidth()
			{
				Component viewPort = null;
				// Tracks the viewport width only when the table is narrower than it, so the table
				// stretches to fill the space; otherwise it keeps its preferred width and can
				// scroll horizontally.
				if ((viewPort = getParent()) instanceof JViewport){
					return getPreferredSize().width < viewPort.getWidth();
				}
				return false;
			}

			@Override
			public void scrollRectToVisible(Rectangle aRect)
			{
				// Keeps the current horizontal position, so scrolling to a cell, for example
				// during a search, only moves vertically.
				Rectangle visible = getVisibleRect();
				aRect.x = visible.x;
				aRect.width = visible.width;
				super.scrollRectToVisible(aRect);
			}

			@Override
			public void paint(Graphics g)
			{
				super.paint(g);
				g.setColor(Color.DARK_GRAY);
				Rectangle clip;
				if ((clip = g.getClipBounds()) == null)
					return;
				// Draws a dark line along the bottom pixel row of each section title, only inside
				// the clip; indexes beyond the current row count are skipped.
				for (Integer row : groupHeaders)
				{
					if (row < getRowCount())
					{
						Rectangle rect = getCellRect(row, 0, true);
						int y = rect.y + rect.height - 1;
						if (y >= clip.y && y < clip.y + clip.height)
							g.drawLine(clip.x, y, clip.x + clip.width - 1, y);
					}
				}
			}
		};
		table.setDefaultRenderer(Object.class, new CellRenderer());
		// With no default editor, cells can't be edited in place.
		table.setDefaultEditor(Object.class, null);
		table.setTableHeader(null);
		table.setBackground(Color.WHITE);
		UIUtils.fixCopyPasteActionHotKeys(table);

		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.getViewport().setBackground(Color.WHITE);
		scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
		ScrollBarUIEx.setup(scrollPane, false);
		add(scrollPane, BorderLayout.CENTER);
		// Exposes the search context whose find, findNext and findPrevious methods use the search
		// panel and the row search below.
		this.ic.add(new TextSearchContextImpl());

		searchPanel = new TextSearchPanel(table);
		searchPanel.setVisible(false);
		searchPanel.hideFilterButton();
		TextHighlightProvider.reset();
		// Each search panel change pushes the new context into TextHighlightProvider and repaints,
		// so the renderer's highlighting follows the search text.
		searchPanel.addChangeListener(e -> {
			TextHighlightProvider.setContext(searchPanel.getSearchContext(), searchPanel.isCaseSensitive());
			table.invalidate();
			table.repaint();
		});
		add(searchPanel,  BorderLayout.SOUTH);

		table.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent mouseEvent)
			{
				ViewsNavigationPanel.processNavigationMouseListener(mouseEvent);
				super.mouseClicked(mouseEvent);
			}
		});

	}

	public static LogSummaryPanel create(LogSummaryToUIModelConverter converter)
	{
		return new LogSummaryPanel(converter);
	}

	@Override
	public void addNotify()
	{
		super.addNotify();
		Font font = table.getFont();
		groupHeader.setFont(font.deriveFont(Font.BOLD));
		FontMetrics metrics = table.getFontMetrics ( font ) ;
		// Each row is exactly one font line high.
		table.setRowHeight (metrics.getHeight());

		// Registering here and unregistering in removeNotify keeps the converter and model from
		// calling into a detached panel; stateChanged(null) fills the table at once.
		summaryConverter.addListener(this);
		this.dtm = Context.lookup(DisplayTimeModel.class);
		if(this.dtm != null){
			this.dtm.addChangeListener(this);
		}
		stateChanged(null);
	}

	@Override
	public void removeNotify()
	{
		super.removeNotify();
		summaryConverter.removeListener(this);
		if(this.dtm != null){
			this.dtm.removeChangeListener(this);
		}
	}

	/**
	 * Measures every rendered cell's preferred width. For example, a widest label of 350 gives
	 * max(351, 300) + 20 = 371 for column 0. Column 1 gets its widest value + 1 with no minimum.
	 * Must run after setModel, because prepareRenderer reads the current model.
	 */
	private void setColumnWidths() {
		TableColumnModel columnModel = table.getColumnModel();
		int width = 300;
		for (int row = 0; row < table.getRowCount(); row++) {
			TableCellRenderer renderer = table.getCellRenderer(row, 0);
			Component comp = table.prepareRenderer(renderer, row, 0);
			width = Math.max (comp.getPreferredSize().width +1 , width);
		}
		width = width + 20;
		columnModel.getColumn(0).setPreferredWidth(width);
		columnModel.getColumn(0).setMaxWidth(width);

		width = 0;
		for (int row = 0; row < table.getRowCount(); row++) {
			TableCellRenderer renderer = table.getCellRenderer(row, 1);
			Component comp = table.prepareRenderer(renderer, row, 1);
			width = Math.max (comp.getPreferredSize().width +1 , width);
		}
		columnModel.getColumn(1).setPreferredWidth(width);
		columnModel.getColumn(1).setMaxWidth(width);
	}


	@Override
	public void stateChanged(ChangeEvent e)
	{
		updateTableModel();
	}
	
	/**
	 * The converter calls these methods in display order, and each call appends rows to the new
	 * model.
	 */
	private class SummaryCallback extends LogSummaryToUIModelConverter.Callback
	{
		private final DefaultTableModel model;
		
		public SummaryCallback(DefaultTableModel model)
		{
			this.model = model;
		}

		@Override
		public void addSection(String sectionName)
		{
			// Puts a blank spacer row before every section except the first. For example, with
			// rows 0 to 3 present, the spacer goes to row 4, the title to row 5, and 5 is
			// recorded.
			if (model.getRowCount() > 0) model.addRow(new Object[] {"", ""});
			model.addRow(new Object[] {sectionName, null});
			groupHeaders.add(model.getRowCount() - 1);
		}

		@Override
		public void addValue(String name, Object value)
		{
			// A null value shows as "n/a".
			model.addRow(new Object[] {name, value == null ? "n/a" : value});
		}

		@Override
		public void addIndent()
		{
			model.addRow(new Object[] {"", ""});
		}
	}

	private void updateTableModel()
	{
		// A fresh model keeps old rows from piling up, and groupHeaders is cleared before convert
		// refills it. The model is installed only after it is fully built, and the widths are
		// measured afterwards.
		DefaultTableModel model = new DefaultTableModel(0, 2);
		groupHeaders.clear();

		LogSummaryToUIModelConverter.Callback cb = new SummaryCallback(model);
		summaryConverter.convert(cb);
		table.setModel(model);
		setColumnWidths();
	}

	private class TextSearchContextImpl implements TextSearchContext {
		@Override
		public void cancel() {
		}

		@Override
		public void find()
		{
			searchPanel.setVisible(true);
		}

		@Override
		public void findNext()
		{
			search(1);
		}

		@Override
		public void findPrevious()
		{
			search(-1);
		}

		/**
		 * With no search text, only opens the panel. Otherwise it starts one step from the
		 * selection, or from row 0 when nothing is selected (-1 becomes 0), and wraps around. For
		 * example, with 10 rows, selection 9 and step 1, row 10 wraps to 0. It checks each row at
		 * most once, and a cell matches when every filter accepts its text.
		 */
		private void search(int lineIncrement) {
			boolean isSearchTextAvailable = searchPanel.getCompositeSearchBar().isSearchTextAvailable();
			if (!isSearchTextAvailable) {
				find();
				return;
			}
			int startRow = Math.max(0, table.getSelectedRow());
			int rowCount = table.getModel().getRowCount();
			int columnCount = table.getModel().getColumnCount();
			int row = startRow + lineIncrement;
			if (row >= rowCount) {
				row = 0;
			} else if (row < 0) {
				row = rowCount - 1;
			}

			boolean isCaseInsensitive = !searchPanel.isCaseSensitive();
			for (int i = 0; i < rowCount; i++) {
				for (int col = 0; col < columnCount; col++) {
					// Null cells become the text "null", and case-insensitive searches upper-case
					// the text before filtering.
					String text = String.valueOf(table.getModel().getValueAt(row, col));
					if (isCaseInsensitive) {
						text = text.toUpperCase();
					}
					boolean matchFound = true;
					List<Function<String, Boolean>> searchFilters = searchPanel.getSearchFilters();
					for (Function<String, Boolean> searchFilter : searchFilters) {
						if (!searchFilter.apply(text)) {
							matchFound = false;
							break;
						}
					}
					if (matchFound) {
						// found next occurrence
						table.getSelectionModel().setSelectionInterval(row, row);
						ensureRowIsVisible(row);
						return;
					}
				}
				row = row + lineIncrement;
				if (row >= rowCount) {
					row = 0;
				} else if (row < 0) {
					row = rowCount - 1;
				}
			}
			// not found - stay with the current row
		}

		/**
		 * When the row's rectangle is not within the visible one, scrolls so the row sits
		 * vertically centred. For example, with a visible height of 200 and a row height of 16, y
		 * moves up by 92 and the height becomes 200.
		 */
		protected void ensureRowIsVisible(int row) {
			Rectangle line_rect = new Rectangle( table.getCellRect(row, 0, true) ); // copy
			Rectangle visibleRect = table.getVisibleRect(); // copy
			line_rect.width = 99;
			visibleRect.width = 100;
			if (!visibleRect.contains(line_rect)) {
				line_rect.y -= (visibleRect.height - line_rect.height) / 2;
				line_rect.height = visibleRect.height;
				table.scrollRectToVisible(line_rect);
			}
		}
	}

	private class CellRenderer extends DefaultTableCellRenderer
	{
		private final HTMLMarkup htmlMarkup = new HTMLMarkup();
		/**
		 * The value rendered last, read by getToolTipText.
		 */
		private Object value;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			this.value = value;
			// Section-title rows render with the bold label, with column 1 left empty.
			if (groupHeaders.contains(row))
			{
				groupHeader.setText(column == 0 ? (String)value : "");
				return groupHeader;
			}

			String html;
			if (value instanceof TextProvider) {
				TextProvider provider = ((TextProvider)value);
				// Selected cells use the provider's plain text instead of its HTML.
				html = htmlMarkup.highlight(null, isSelected ? provider.asText() : provider.asHtml(), isSelected).html;
			} else {
				html = htmlMarkup.highlight(value, String.valueOf(value), isSelected).html;
			}
			return super.getTableCellRendererComponent(table, HTMLMarkup.decorate(html), isSelected, hasFocus, row, column);
		}

		@Override
		public String getToolTipText(MouseEvent event)
		{
			if (value instanceof TooltipProvider)
			{
				TooltipProvider provider = (TooltipProvider) value;
				AccessibleText accessibleText = getAccessibleContext().getAccessibleText();
				int xcoord = event.getX() - getInsets().left;
				if (xcoord >= 0)
				{
					// Takes the first character whose left edge lies past the mouse x, starting at
					// index 2, and passes that index minus 2 to the provider; returns null if no
					// such character exists.
					for (int i = 2; i < accessibleText.getCharCount(); i++)
					{
						if (xcoord < accessibleText.getCharacterBounds(i).x)
							return provider.getTooltipAtChar(i - 2);
					}
				}
			}
			return null;
		}
	}
}
