package beldetia.struc;

/**
 * How a document is laid out on pages: whether multipage mode is on, the grid of pages,
 * the page size and the margins.
 */
public class PageSettings {
    /**
     * Off by default.
     */
    private boolean enabled;
    /**
     * Zero-based; the value is not checked against the column and row counts.
     */
    private int selectedPage;
    /**
     * The defaults give a grid of one column by one row, that is one page. A 2 by 3 grid holds 6
     * pages, indices 0-5.
     */
    private int columnCount = 1;
    private int rowCount = 1;
    /**
     * Zero until set; no setter checks that a size or margin is positive or fits the page.
     */
    private double width;
    private double height;
    /**
     * Margins default to zero.
     */
    private double leftMargin;
    private double rightMargin;
    private double topMargin;
    private double bottomMargin;

    /**
     * Creates settings with multipage mode off, one page, zero size and zero margins.
     */
    public PageSettings() {
    }

    /**
     * Tells whether multipage mode is on.
     * @return true if enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Turns multipage mode on or off.
     * @param enabled true to turn it on
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns the selected page.
     * @return the page index, from 0
     */
    public int getSelectedPage() {
        return selectedPage;
    }

    /**
     * Sets the selected page.
     * @param selectedPage the page index, from 0
     */
    public void setSelectedPage(int selectedPage) {
        // Stored as given; a negative value or one past the last page is kept.
        this.selectedPage = selectedPage;
    }

    /**
     * Returns the number of page columns.
     * @return the column count
     */
    public int getColumnCount() {
        return columnCount;
    }

    /**
     * Sets the number of page columns.
     * @param columnCount the column count
     */
    public void setColumnCount(int columnCount) {
        // Zero or negative counts are stored as given.
        this.columnCount = columnCount;
    }

    /**
     * Returns the number of page rows.
     * @return the row count
     */
    public int getRowCount() {
        return rowCount;
    }

    /**
     * Sets the number of page rows.
     * @param rowCount the row count
     */
    public void setRowCount(int rowCount) {
        // As with the column count, there is no check.
        this.rowCount = rowCount;
    }

    /**
     * Returns the page width.
     * @return the width
     */
    public double getWidth() {
        return width;
    }

    /**
     * Sets the page width.
     * @param width the width
     */
    public void setWidth(double width) {
        // Any double is taken, including zero, negative or NaN.
        this.width = width;
    }

    /**
     * Returns the page height.
     * @return the height
     */
    public double getHeight() {
        return height;
    }

    /**
     * Sets the page height.
     * @param height the height
     */
    public void setHeight(double height) {
        this.height = height;
    }

    /**
     * Returns the left margin.
     * @return the margin
     */
    public double getLeftMargin() {
        return leftMargin;
    }

    /**
     * Sets the left margin.
     * @param leftMargin the margin
     */
    public void setLeftMargin(double leftMargin) {
        this.leftMargin = leftMargin;
    }

    /**
     * Returns the right margin.
     * @return the margin
     */
    public double getRightMargin() {
        return rightMargin;
    }

    /**
     * Sets the right margin.
     * @param rightMargin the margin
     */
    public void setRightMargin(double rightMargin) {
        this.rightMargin = rightMargin;
    }

    /**
     * Returns the top margin.
     * @return the margin
     */
    public double getTopMargin() {
        return topMargin;
    }

    /**
     * Sets the top margin.
     * @param topMargin the margin
     */
    public void setTopMargin(double topMargin) {
        this.topMargin = topMargin;
    }

    /**
     * Returns the bottom margin.
     * @return the margin
     */
    public double getBottomMargin() {
        return bottomMargin;
    }

    /**
     * Sets the bottom margin.
     * @param bottomMargin the margin
     */
    public void setBottomMargin(double bottomMargin) {
        this.bottomMargin = bottomMargin;
    }
}
