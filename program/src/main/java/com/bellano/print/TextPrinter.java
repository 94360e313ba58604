package com.bellano.print;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * This class implements the <code>Pageable</code> Java interface for printing by using only text.
 */
public class TextPrinter implements Pageable {

    /**
     * The <code>pageFormat</code> property name.
     */
    public static final String PAGE_FORMAT_PROPERTY = "pageFormat";

    /**
     * The <code>text</code> property name.
     */
    public static final String TEXT_PROPERTY = "text";

    /**
     * The <code>font</code> property name.
     */
    public static final String FONT_PROPERTY = "font";

    /**
     * The <code>headerText</code> property name.
     */
    public static final String HEADER_TEXT_PROPERTY = "headerText";

    /**
     * The <code>headerFont</code> property name.
     */
    public static final String HEADER_FONT_PROPERTY = "headerFont";

    /**
     * The <code>footerText</code> property name.
     */
    public static final String FOOTER_TEXT_PROPERTY = "footerText";

    /**
     * The <code>footerFont</code> property name.
     */
    public static final String FOOTER_FONT_PROPERTY = "footerFont";

    /**
     * The default font.
     */
    protected static Font m_defaultFont = new Font("Courier New", Font.PLAIN, 10);

    /**
     * The default header font.
     */
    protected static Font m_defaultHeaderFont = new Font("Tahoma", Font.PLAIN, 8);

    /**
     * The default footer font.
     */
    protected static Font m_defaultFooterFont = new Font("Tahoma", Font.PLAIN, 8);

    /**
     * The page format object.
     */
    protected PageFormat m_pageFormat;

    /**
     * The string to print.
     */
    protected String m_text;

    /**
     * The text font.
     */
    protected Font m_font;

    /**
     * The page header text.
     */
    protected String m_headerText;

    /**
     * The header font.
     */
    protected Font m_headerFont;

    /**
     * The header separator flag.
     */
    protected boolean m_headerSeparator = true;

    /**
     * The page footer text.
     */
    protected String m_footerText;

    /**
     * The footer font.
     */
    protected Font m_footerFont;

    /**
     * The footer separator flag.
     */
    protected boolean m_footerSeparator = true;

    /**
     * The printable pages.
     */
    protected ArrayList m_pages = new ArrayList();

    /**
     * The property change support.
     */
    protected PropertyChangeSupport m_support = new PropertyChangeSupport(this);

    /**
     * Constructs a new <code>TextPrinter</code> object.
     *
     * @param pageFormat  The page format to use for page layout.
     */
    public TextPrinter(PageFormat pageFormat) {
        // Starts with no text, so there are no pages until text is set.
        this(pageFormat, null);
    }

    /**
     * Constructs a new <code>TextPrinter</code> object.
     *
     * @param pageFormat  The page format to use for page layout.
     * @param text  The string to print.
     */
    public TextPrinter(PageFormat pageFormat, String text) {
        // The page format must be set first: setText reformats, and reformatting non-empty text
        // reads the page format.
        setPageFormat(pageFormat);
        setText(text);
    }

    /**
     * Gets the page format object used for page layout.
     *
     * The method returns the <code>PageFormat</code> last set using
     * <code>setPageFormat</code> method.
     *
     * @return The page format object.
     * @see #setPageFormat
     */
    public PageFormat getPageFormat() {
        return m_pageFormat;
    }

    /**
     * Sets the page format object to use for page layout.
     *
     * @param pageFormat  The page format object.
     * @throws IllegalArgumentException  The <code>pageFormat</code> argument is
     *             <code>null</code>.
     * @see #getPageFormat
     */
    public void setPageFormat(PageFormat pageFormat) {
        if (pageFormat == null) {
            throw new IllegalArgumentException("Invalid page format.");
        }
        // No change event and no reformat happen for a null format; the exception is thrown first.
        PageFormat oldPageFormat = m_pageFormat;
        m_pageFormat = pageFormat;
        // The listener is notified before the pages are rebuilt. PropertyChangeSupport skips the
        // event when old and new are equal and non-null.
        firePropertyChange(PAGE_FORMAT_PROPERTY, oldPageFormat, m_pageFormat);
        if (oldPageFormat == null || !m_pageFormat.equals(oldPageFormat)) {
            reformat();
        }
    }

    /**
     * Gets the string to print.
     *
     * The method returns the text last set using <code>setText</code> method.
     *
     * @return The text to print.
     * @see #setText
     */
    public String getText() {
        return m_text;
    }

    /**
     * Sets the string to print.
     *
     * @param text  The string to print.
     * @see #getText
     */
    public void setText(String text) {
        String oldText = m_text;
        m_text = text;
        firePropertyChange(TEXT_PROPERTY, oldText, m_text);
        // Null text always reformats, which leaves zero pages.
        if (m_text == null || !m_text.equals(oldText)) {
            reformat();
        }
    }

    /**
     * Gets the font used for text printing.
     *
     * The method returns the font last set using <code>setFont</code> method.
     *
     * @return The text font.
     * @see #setFont
     */
    public Font getFont() {
        // A null font means the static default is used for both layout and printing.
        if (m_font != null) {
            return m_font;
        }
        return m_defaultFont;
    }

    /**
     * Sets the font used for text printing.
     *
     * @param font  The text font.
     * @see #getFont
     */
    public void setFont(Font font) {
        Font oldFont = m_font;
        m_font = font;
        firePropertyChange(FONT_PROPERTY, oldFont, m_font);
        // Setting null reverts to the default font and always reformats.
        if (m_font == null || !m_font.equals(oldFont)) {
            reformat();
        }
    }

    /**
     * Gets the page header text.
     *
     * The method returns the header text last set using <code>setHeaderText</code> method.
     *
     * @return The page header text.
     * @see #setHeaderText
     */
    public String getHeaderText() {
        return m_headerText;
    }

    /**
     * Sets the page header text.
     *
     * @param headerText  The page header text.
     * @see #getHeaderText
     */
    public void setHeaderText(String headerText) {
        String oldHeaderText = m_headerText;
        m_headerText = headerText;
        firePropertyChange(HEADER_TEXT_PROPERTY, oldHeaderText, m_headerText);
        // Header text affects the body height per page, so a change repaginates.
        if (m_headerText == null || !m_headerText.equals(oldHeaderText)) {
            reformat();
        }
    }

    /**
     * Gets the page header font.
     *
     * The method returns the header font last set using <code>setHeaderFont</code> method.
     *
     * @return The page header font.
     * @see #setHeaderFont
     */
    public Font getHeaderFont() {
        if (m_headerFont != null) {
            return m_headerFont;
        }
        return m_defaultHeaderFont;
    }

    /**
     * Sets the page header font.
     *
     * @param headerFont  The page header font.
     * @see #getHeaderFont
     */
    public void setHeaderFont(Font headerFont) {
        Font oldHeaderFont = m_headerFont;
        m_headerFont = headerFont;
        firePropertyChange(HEADER_FONT_PROPERTY, oldHeaderFont, m_headerFont);
        if (m_headerFont == null || !m_headerFont.equals(oldHeaderFont)) {
            reformat();
        }
    }

    /**
     * Return <code>true</code> if the separator line under the page header must be printed.
     *
     * @return <code>true</code> if the separator line under the header must be printed; otherwise <code>false</code>.
     * @see #setHeaderSeparatorLinePrinted
     */
    public boolean isHeaderSeparatorLinePrinted() {
        return m_headerSeparator;
    }

    /**
     * Sets the header separator line printing flag.
     *
     * @param print  If it is <code>true</code> the separator line under the page header will be printed.
     * @see #isHeaderSeparatorLinePrinted
     */
    public void setHeaderSeparatorLinePrinted(boolean print) {
        // Changes neither the pagination nor any event, because the separator is drawn inside the
        // header height already reserved.
        m_headerSeparator = print;
    }

    /**
     * Gets the page footer text.
     *
     * The method returns the footer text last set using <code>setFooterText</code> method.
     *
     * @return The page footer text.
     * @see #setFooterText
     */
    public String getFooterText() {
        return m_footerText;
    }

    /**
     * Sets the page footer text.
     *
     * @param footerText  The page footer text.
     * @see #getFooterText
     */
    public void setFooterText(String footerText) {
        String oldFooterText = m_footerText;
        m_footerText = footerText;
        firePropertyChange(FOOTER_TEXT_PROPERTY, oldFooterText, m_footerText);
        if (m_footerText == null || !m_footerText.equals(oldFooterText)) {
            reformat();
        }
    }

    /**
     * Gets the page footer font.
     *
     * The method returns the footer font last set using <code>setFooterFont</code> method.
     *
     * @return The page footer font.
     * @see #setFooterFont
     */
    public Font getFooterFont() {
        if (m_footerFont != null) {
            return m_footerFont;
        }
        return m_defaultFooterFont;
    }

    /**
     * Sets the page footer font.
     *
     * @param footerFont  The page footer font.
     * @see #getFooterFont
     */
    public void setFooterFont(Font footerFont) {
        Font oldFooterFont = m_footerFont;
        m_footerFont = footerFont;
        firePropertyChange(FOOTER_FONT_PROPERTY, oldFooterFont, m_footerFont);
        if (m_footerFont == null || !m_footerFont.equals(oldFooterFont)) {
            reformat();
        }
    }

    /**
     * Return <code>true</code> if the separator line above the page footer must be printed.
     *
     * @return <code>true</code> if the separator line above the footer must be printed; otherwise <code>false</code>.
     * @see #setFooterSeparatorLinePrinted
     */
    public boolean isFooterSeparatorLinePrinted() {
        return m_footerSeparator;
    }

    /**
     * Sets the footer separator line printing flag.
     *
     * @param print  If it is <code>true</code> the separator line above the page footer will be printed.
     * @see #isFooterSeparatorLinePrinted
     */
    public void setFooterSeparatorLinePrinted(boolean print) {
        // Changes neither the pagination nor any event, for the same reason as the header
        // separator.
        m_footerSeparator = print;
    }

//------------------------------------------------------------------------------
//  Interface Pageable
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see java.awt.print.Pageable#getNumberOfPages()
     */
    public int getNumberOfPages() {
        // Zero when the text is null or empty, or when the page is too short for one line.
        return m_pages.size();
    }
    
    /* (non-Javadoc)
     * @see java.awt.print.Pageable#getPageFormat(int)
     */
    public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException {
        // Every page uses the same format; the index is not checked.
        return m_pageFormat;
    }
    
    /* (non-Javadoc)
     * @see java.awt.print.Pageable#getPrintable(int)
     */
    public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {
        // ArrayList.get throws IndexOutOfBoundsException for an index outside 0..size-1, as
        // Pageable requires.
        return (Printable)m_pages.get(pageIndex);
    }
    
//------------------------------------------------------------------------------
//  Protected methods
//------------------------------------------------------------------------------

    /**
     * Supports the reporting of property changes.
     *
     * @param propertyName  The programmatic name of the property that was changed.
     * @param oldValue  The old value of the property.
     * @param newValue  The new value of the property.
     */
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        m_support.firePropertyChange(propertyName, oldValue, newValue);
    }

    /**
     * Fills up the page array with printable pages.
     */
    protected void reformat() {
        // Pages are always rebuilt from scratch; PrintablePage keeps the total page count for the
        // header and footer from this list.
        m_pages.clear();
        if (m_text != null && m_text.length() > 0) {
            // Gets the values which can encourage us calculate the page height.
            final boolean header = m_headerText != null && m_headerText.trim().length() > 0;
            final boolean footer = m_footerText != null && m_footerText.trim().length() > 0;
            int headerHeight = 0;
            int footerHeight = 0;

            // For obtaining the correct sizes of the text, same font render context must be used.
            FontRenderContext frc = new FontRenderContext(null, false, false);

            // Calculates the header height.
            if (header) {
                LineMetrics lm = getHeaderFont().getLineMetrics(m_headerText, frc);
                // The text height plus 2, the same value print uses to place the separator and the
                // first body line.
                headerHeight = (int)lm.getAscent() + (int)lm.getDescent() + 2;
            }
            // Calculates footer height.
            if (footer) {
                LineMetrics lm = getFooterFont().getLineMetrics(m_footerText, frc);
                footerHeight = (int)lm.getAscent() + (int)lm.getDescent() + 2;
            }
            
            // Gets the paragraphs.
            String[] paragraphs = getParagraphs(m_text);

            // Checks the number of lines per page.
            if (paragraphs != null && paragraphs.length > 0) {
                // Calculates the number of lines on the page.
                int height = (int)(m_pageFormat.getImageableHeight() - (headerHeight + footerHeight));
                int lines = 0;
                // Metrics of the first paragraph are used for every line of the body.
                LineMetrics lm = getFont().getLineMetrics(paragraphs[0], frc);
                // A page shorter than one line gets zero lines, and therefore no pages.
                if (height >= lm.getHeight()) {
                    // The last line needs only ascent plus descent; each earlier line needs a full
                    // line height. E.g. height 700, ascent 9, descent 3, line height 12: (700 -
                    // 12) / 12 = 57.33, so 57 + 1 = 58 lines.
                    lines = (int)((height - (lm.getAscent() + lm.getDescent())) / lm.getHeight()) + 1;
                }

                if (lines > 0) {
                    // Splits the text into lines.
                    ArrayList breakedLines = new ArrayList();
                    float width = (float)m_pageFormat.getImageableWidth();
                    for (int i = 0; i < paragraphs.length; ++i) {
                        // An empty paragraph still takes one line. It cannot go through
                        // AttributedString, whose addAttribute rejects zero-length text.
                        if (paragraphs[i].length() > 0) {
                            AttributedString as = new AttributedString(paragraphs[i]);
                            as.addAttribute(TextAttribute.FONT, getFont());
                            AttributedCharacterIterator aci = as.getIterator();
                            LineBreakMeasurer lbm = new LineBreakMeasurer(aci, frc);

                            while (lbm.getPosition() < aci.getEndIndex()) {
                                // Each piece is the longest run that fits the imageable width in
                                // this font and render context.
                                int offset = lbm.nextOffset(width);
                                breakedLines.add(paragraphs[i].substring(lbm.getPosition(), offset));
                                lbm.setPosition(offset);
                            }
                        } else {
                            breakedLines.add("");
                        }
                    }

                    // Fills up the page array.
                    int page = 0;
                    // Each page takes up to `lines` consecutive lines. E.g. 130 lines at 58 per
                    // page gives pages of 58, 58 and 14.
                    for (int i = 0; i < breakedLines.size(); i += lines) {
                        StringBuffer sb = new StringBuffer();
                        for (int j = i; j < Math.min(breakedLines.size(), i + lines); ++j) {
                            sb.append((String)breakedLines.get(j));
                            sb.append('\n');
                        }
                        // At least one line was appended, so this removes the final separator and
                        // leaves the lines joined by '\n'.
                        if (sb.charAt(sb.length() - 1) == '\n') {
                            sb.deleteCharAt(sb.length() - 1);
                        }
                        m_pages.add(new PrintablePage(page++, sb.toString()));
                    }
                }
            }
        }
    }

    /**
     * Splits a text into paragraphs. 
     *
     * @param text  The text to split.
     * @return The paragraphs; otherwise <code>null</code> if some error occures.
     */
    protected static String[] getParagraphs(String text) {
        // readLine splits on \n, \r or \r\n and adds no empty element for a trailing terminator.
        // E.g. "a\r\n\nb\n" gives "a", "", "b".
        ArrayList paragraphs = new ArrayList();

        // Gets the paragraphs.
        BufferedReader reader = null;
        try {
            // The text must not be null; both callers pass non-empty or page text.
            reader = new BufferedReader(new StringReader(text));
            String line;
            while ((line = reader.readLine()) != null) {
                paragraphs.add(line);
            }
        }
        catch (IOException ioex) {
            // A StringReader is not expected to fail; null tells the caller nothing could be
            // split.
            return null;
        }
        finally {
            // Closing errors are ignored, because the lines were already read.
            if (reader != null) {
                try { reader.close(); } catch (IOException ioex) { /* Ignores this exception. */ }
            }
        }

        // Converts the paragraph list into a String array.
        return (String[])paragraphs.toArray(new String[paragraphs.size()]);
    }

//------------------------------------------------------------------------------
//  PrintablePage class
//------------------------------------------------------------------------------

    /**
     * This class implements the <code>Printable</code> interface for printing
     * text pages.
     */
    public class PrintablePage implements Printable {

        /**
         * The page index.
         */
        protected int m_index;

        /**
         * The page text.
         */
        protected String m_text;

        /**
         * Constructs a page which can be printed.
         *
         * @param index  The page index.
         * @param text  The page text.
         */
        protected PrintablePage(int index, String text) {
            // The index is zero-based and must equal the index passed to print.
            m_index = index;
            // This field shadows the printer's text, so inside this class m_text is only this
            // page's lines; the header and footer fields still come from the enclosing printer.
            m_text = text;
        }

        /* (non-Javadoc)
         * @see java.awt.print.Printable#print
         */
        public int print(Graphics g, PageFormat pageFormat, int pageIndex)
            throws PrinterException
        {
            Graphics2D g2d = (Graphics2D)g;

            // Checks the page index.
            if (pageIndex != m_index) {
                // The printing system may ask for any index; each page answers only for its own.
                return NO_SUCH_PAGE;
            }

            // Checks the header and footer text to set their font.
            final boolean header = m_headerText != null && m_headerText.trim().length() > 0;
            final boolean footer = m_footerText != null && m_footerText.trim().length() > 0;
            int headerHeight = 0;
            int footerHeight = 0;

            // For obtaining the correct sizes of the text, same font render context must be used.
            FontRenderContext frc = new FontRenderContext(null, false, false);

            // Drawing the header text and calculating the header height.
            if (header) {
                // {0} is the 1-based page number and {1} the current page count. E.g. "Page {0} of
                // {1}" on index 0 of 3 pages gives "Page 1 of 3".
                String text = MessageFormat.format(m_headerText, new Integer(m_index + 1), new Integer(m_pages.size()));
                TextLayout textLayout = new TextLayout(text, getHeaderFont(), frc);
                // Centred horizontally, with the baseline 1 unit below the ascent from the
                // imageable top.
                textLayout.draw(g2d,
                                (float) (pageFormat.getImageableX() + (pageFormat.getImageableWidth() - textLayout.getVisibleAdvance()) / 2.0),
                                (float) (pageFormat.getImageableY() + textLayout.getAscent() + 1.0));
                if (m_headerSeparator) {
                    // Drawn at the bottom edge of the header band, ascent + descent + 2 below the
                    // imageable top.
                    g2d.drawLine((int) pageFormat.getImageableX(),
                                (int) (pageFormat.getImageableY() + textLayout.getAscent() + textLayout.getDescent() + 2.0),
                                (int) (pageFormat.getImageableX() + pageFormat.getImageableWidth()),
                                (int) (pageFormat.getImageableY() + textLayout.getAscent() + textLayout.getDescent() + 2.0));
                }
                // Must equal the header height reformat reserved, or the body shifts against the
                // computed pagination.
                headerHeight = (int) textLayout.getAscent() + (int) textLayout.getDescent() + 2;
            }

            // Drawing the footer text and calculating the footer height.
            if (footer) {
                String text = MessageFormat.format(m_footerText, new Integer(m_index + 1), new Integer(m_pages.size()));
                TextLayout textLayout = new TextLayout(text, getFooterFont(), frc);
                // The baseline sits so the descent ends 1 unit above the imageable bottom.
                textLayout.draw(g2d,
                                (float) (pageFormat.getImageableX() + (pageFormat.getImageableWidth() - textLayout.getVisibleAdvance()) / 2.0),
                                (float) (pageFormat.getImageableY() + pageFormat.getImageableHeight() - textLayout.getDescent() - 1.0));
                if (m_footerSeparator) {
                    // Drawn at the top edge of the footer band, ascent + descent + 2 above the
                    // imageable bottom.
                    g2d.drawLine((int) pageFormat.getImageableX(),
                                (int) (pageFormat.getImageableY() + pageFormat.getImageableHeight() - textLayout.getAscent() - textLayout.getDescent() - 2.0),
                                (int) (pageFormat.getImageableX() + pageFormat.getImageableWidth()),
                                (int) (pageFormat.getImageableY() + pageFormat.getImageableHeight() - textLayout.getAscent() - textLayout.getDescent() - 2.0));
                }
                footerHeight = (int) (textLayout.getAscent() + textLayout.getDescent() + 2.0f);
            }

            // Measured on this page's text, with the same font reformat used for its line count.
            LineMetrics lm = getFont().getLineMetrics(m_text, frc);
            float x = (float) pageFormat.getImageableX();
            // The first baseline is placed directly below the header band.
            float y = (float) pageFormat.getImageableY() + headerHeight + lm.getAscent();
            float width = (float) pageFormat.getImageableWidth();

            // Gets the paragraphs.
            String[] paragraphs = TextPrinter.getParagraphs(m_text);

            // Prints the text.
            for (int i = 0; i < paragraphs.length; ++i) {
                if (paragraphs[i].length() > 0) {
                    AttributedString as = new AttributedString(paragraphs[i]);
                    as.addAttribute(TextAttribute.FONT, getFont());
                    AttributedCharacterIterator aci = as.getIterator();
                    LineBreakMeasurer lbm = new LineBreakMeasurer(aci, frc);

                    // Each stored line already fits the width, so with the same font, width and
                    // render context it is normally drawn as one layout.
                    while (lbm.getPosition() < aci.getEndIndex()) {
                        TextLayout textLayout = lbm.nextLayout(width);
                        if (textLayout.isLeftToRight()) {
                            textLayout.draw(g2d, x, y);
                        } else {
                            // Right-to-left lines are aligned to the right edge of the imageable
                            // area.
                            textLayout.draw(g2d, x + width - textLayout.getVisibleAdvance(), y);
                        }

                        y += lm.getHeight();
                    }
                } else {
                    // An empty line still advances one line height, matching the slot reformat
                    // counted for it.
                    y += lm.getHeight();
                }
            }

            return PAGE_EXISTS;
        }
    };
}
