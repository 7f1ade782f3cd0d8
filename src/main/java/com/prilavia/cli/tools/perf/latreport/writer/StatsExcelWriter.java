/*
 * Renders the report tables into an in-memory workbook, adds line charts to the Stats sheet for
 * the configured graphs, and only then writes the workbook to the path from outputFile. The charts
 * read sample rows already written to the sheet, so the cells must be filled before chart runs;
 * close releases the workbook afterwards.
 */
package com.prilavia.cli.tools.perf.latreport.writer;

import com.prilavia.cli.tools.perf.latreport.cfg.AppProps;
import com.prilavia.cli.tools.perf.latreport.cfg.GraphProps;
import com.prilavia.cli.tools.perf.latreport.types.ExtractedData;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xddf.usermodel.chart.AxisPosition;
import org.apache.poi.xddf.usermodel.chart.ChartTypes;
import org.apache.poi.xddf.usermodel.chart.LegendPosition;
import org.apache.poi.xddf.usermodel.chart.XDDFChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Writes the report's tables as the sheets of an xlsx workbook, numbers as numeric cells. Each
 * configured graph becomes a line chart, beside the Stats sheet, of its columns over the samples.
 */
public class StatsExcelWriter implements IStatsWriter {
    private final XSSFWorkbook _workbook = new XSSFWorkbook();

    @Override
    public void writeStats(final ExtractedData data_) throws IOException {
        for (Map.Entry<String, List<List<Object>>> table : IStatsWriter.tables(data_).entrySet()) {
            final XSSFSheet sheet = _workbook.createSheet(table.getKey());
            for (int r = 0; r < table.getValue().size(); r++) {
                final List<Object> cells = table.getValue().get(r);
                final XSSFRow row = sheet.createRow(r);
                for (int c = 0; c < cells.size(); c++) {
                    // Long and Double cells are stored as numbers so the charts can read them;
                    // anything else becomes text.
                    if (cells.get(c) instanceof Number) {
                        row.createCell(c).setCellValue(((Number) cells.get(c)).doubleValue());
                    }
                    else {
                        row.createCell(c).setCellValue(String.valueOf(cells.get(c)));
                    }
                }
            }
        }
        final XSSFSheet stats = _workbook.getSheet("Stats");
        // Keeps the header row visible while scrolling through the sample rows.
        stats.createFreezePane(0, 1);
        final List<GraphProps> graphs = AppProps.getInstance().getOutputProps().getGraphs();
        // With no samples there are no rows to plot, so no chart is made at all.
        for (int g = 0; g < graphs.size() && !data_.getSamples().isEmpty(); g++) {
            chart(stats, graphs.get(g), data_.getSamples().size(), g);
        }
        try (OutputStream out = Files.newOutputStream(IStatsWriter.outputFile(".xlsx"))) {
            _workbook.write(out);
        }
    }

    private static void chart(final XSSFSheet sheet_, final GraphProps graph_, final int samples_, final int nth_) {
        // getLastCellNum is one past the last header cell, so with 14 header cells col is 15 and
        // one blank column separates each chart from the table.
        final int col = sheet_.getRow(0).getLastCellNum() + 1;
        // POI hands back the sheet's existing drawing on later calls, so all charts share one
        // drawing.
        final XSSFDrawing drawing = sheet_.createDrawingPatriarch();
        // Each chart spans ten columns and rows nth*20 to nth*20+18, so the first sits at rows 0
        // to 18 and the second at rows 20 to 38.
        final XSSFChart chart = drawing.createChart(drawing.createAnchor(0, 0, 0, 0, col, nth_ * 20, col + 10, nth_ * 20 + 18));
        chart.setTitleText(graph_.getTitle());
        chart.getOrAddLegend().setPosition(LegendPosition.BOTTOM);
        final XDDFChartData lines = chart.createData(ChartTypes.LINE,
                chart.createCategoryAxis(AxisPosition.BOTTOM), chart.createValueAxis(AxisPosition.LEFT));
        // Rows 1 to samples_ cover only the sample rows, leaving out the 'All' row below them;
        // column 0 holds the sample numbers used as x values.
        final XDDFDataSource<Double> x = XDDFDataSourcesFactory.fromNumericCellRange(sheet_, new CellRangeAddress(1, samples_, 0, 0));
        for (int c : graph_.getColumnsOfInterest()) {
            // Each column index refers to the Stats sheet, and the series takes that column's
            // header text as its title, with an absolute reference to the header cell.
            lines.addSeries(x, XDDFDataSourcesFactory.fromNumericCellRange(sheet_, new CellRangeAddress(1, samples_, c, c)))
                    .setTitle(sheet_.getRow(0).getCell(c).getStringCellValue(), new CellReference(sheet_.getSheetName(), 0, c, true, true));
        }
        chart.plot(lines);
    }

    @Override
    public void close() throws IOException {
        _workbook.close();
    }
}
