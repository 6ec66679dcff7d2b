/*
 * Fills a report's JXLS spreadsheet template and sends the result, either unchanged in the
 * template's format or converted to a plain-text PDF. process loads the template through the
 * reader and gives the template a JDBC helper on a Spring-managed connection. For PDF it fills
 * into memory first and passes the parsed workbook to writePdf. writePdf lays out each row's cell
 * texts on A4 pages, using a font from the collection file named in report.pdf.font.
 */
package com.ralmedex.report.service.impl;

import com.ralmedex.report.service.CoreReportProcessor;
import com.ralmedex.report.service.CoreReportReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.fontbox.ttf.TrueTypeCollection;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.jxls.common.Context;
import org.jxls.jdbc.JdbcHelper;
import org.jxls.util.JxlsHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.stereotype.Service;

/** JXLS 报表：模板中可用各请求参数，以及 jdbc（JdbcHelper）自行查询；无 format 或 format=pdf 时输出 PDF */
@Service
public class CoreJxlsReportProcessorImpl implements CoreReportProcessor {
	/**
	 * Page border in PDF points. A new page begins whenever the next baseline would fall below
	 * this value.
	 */
	private static final float MARGIN = 36;
	private static final float FONT_SIZE = 10;
	/**
	 * Each row moves the baseline down 16 points, which leaves 6 points between lines of 10-point
	 * text.
	 */
	private static final float LINE_HEIGHT = 16;
	@Autowired
	CoreReportReader coreReportReader;
	@Autowired
	DataSource dataSource;
	@Value("${report.pdf.font}")
	String pdfFont;

	@Override
	public String process(String reportId, Map<String, Object> variables, HttpServletResponse response)
			throws Exception {
		CoreReportDbReaderImpl.RetReport rp = coreReportReader.createReport(reportId);
		String format = (String) variables.get("format");
		// Any other value, such as xlsx, only sets the file extension. The filled bytes are then
		// sent without conversion.
		boolean pdf = format == null || "pdf".equals(format);
		String fileName = rp.getReportName() + "." + (pdf ? "pdf" : format);
		// The UTF-8 bytes are re-read as ISO-8859-1, so each byte reaches the header as one
		// character. For example, 报表.xlsx is 11 bytes and becomes 11 header characters.
		response.setHeader("Content-Disposition",
				"attachment; filename=" + new String(fileName.getBytes("UTF-8"), "iso-8859-1"));
		Context context = new Context(variables);
		// Used only on the PDF route, because the filled workbook must be read back before it can
		// be converted.
		ByteArrayOutputStream filled = new ByteArrayOutputStream();
		// DataSourceUtils reuses a connection already bound to a transaction. The finally block
		// returns it even if filling throws.
		Connection conn = DataSourceUtils.getConnection(dataSource);
		try {
			context.putVar("jdbc", new JdbcHelper(conn));
			// For non-PDF output this writes the response body, so the Content-Disposition header
			// has to be set before this line.
			JxlsHelper.getInstance().processTemplate(rp.getStream(), pdf ? filled : response.getOutputStream(), context);
		} finally {
			DataSourceUtils.releaseConnection(conn, dataSource);
		}
		if (pdf) {
			// The filled bytes are parsed back into a POI workbook, which the try block closes
			// once the PDF has been written.
			try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(filled.toByteArray()))) {
				writePdf(workbook, response.getOutputStream());
			}
		}
		return fileName;
	}

	/** 各工作表逐行输出，单元格文本同 Excel 显示，按列宽定位，页满换页 */
	private void writePdf(Workbook workbook, OutputStream out) throws IOException {
		DataFormatter formatter = new DataFormatter();
		FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
		try (PDDocument doc = new PDDocument(); TrueTypeCollection fonts = new TrueTypeCollection(new File(pdfFont))) {
			// The true argument embeds only the glyphs the document actually uses.
			PDFont font = PDType0Font.load(doc, fonts.getFontByName("WenQuanYiMicroHei"), true);
			PDPageContentStream stream = null;
			for (Sheet sheet : workbook) {
				// Starting at 0, which is below the margin, forces a new page for the first row of
				// each sheet.
				float y = 0;
				for (Row row : sheet) {
					// On A4 (841.89 points high) rows start at 805.89 and step down by 16, so 49
					// rows fit, down to a baseline of 37.89.
					if (y < MARGIN) {
						if (stream != null) {
							stream.close();
						}
						PDPage page = new PDPage(PDRectangle.A4);
						doc.addPage(page);
						stream = new PDPageContentStream(doc, page);
						stream.setFont(font, FONT_SIZE);
						y = page.getMediaBox().getHeight() - MARGIN;
					}
					for (Cell cell : row) {
						float x = MARGIN;
						for (int i = 0; i < cell.getColumnIndex(); i++) {
							// x is the margin plus the widths of every column to the left. Widths
							// are in 1/256 of a character, and a character counts as 0.6 of the
							// font size, so a column of width 2560 adds 10 × 10 × 0.6 = 60 points.
							x += sheet.getColumnWidth(i) / 256f * FONT_SIZE * 0.6f;
						}
						stream.beginText();
						stream.newLineAtOffset(x, y);
						// Shows the cell's displayed text, with formulas evaluated by the
						// workbook's evaluator.
						stream.showText(formatter.formatCellValue(cell, evaluator));
						stream.endText();
					}
					// Rows absent from the sheet are not iterated, so gaps in row numbers close up
					// in the PDF.
					y -= LINE_HEIGHT;
				}
			}
			// Closes the last page's stream. It is still null only if no sheet yielded any row.
			if (stream != null) {
				stream.close();
			}
			doc.save(out);
		}
	}
}
