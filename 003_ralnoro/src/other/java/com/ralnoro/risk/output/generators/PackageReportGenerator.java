/*
 * Runs a taxonomy report package job and writes XBRL, validation or zipped Excel output. generate
 * reads the PackagesReportsRun JSON from the config parms and loads the report infos. For
 * landing-area data it gives the cache a sheet-to-report map; otherwise, unless the type is XBRL,
 * it marks the sheets Executing in sheet_definition. It then rewrites the CUSTOM filter codes and
 * drives TaxonomyReportHelper through XBRL generation, validation and Excel output.
 * StressReportData answers report lookups from one SheetData, loading each sheet's data on first
 * use. The two zip classes hand out one .xlsx entry per report id on a shared zip stream.
 */
package com.ralnoro.risk.output.generators;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.regrpt.rptrend.content.ReportData;
import com.ralnoro.risk.common.regrpt.rptrend.content.StreamProvider;
import com.ralnoro.risk.common.regrpt.rptrend.elements.KeyValue;
import com.ralnoro.risk.output.data.IOutputGeneratorData;
import com.ralnoro.risk.output.data.PackageLandingAreaData;
import com.ralnoro.risk.output.data.PackageReportData;
import com.ralnoro.risk.output.data.SheetDataCache;
import com.ralnoro.risk.output.generators.TaxonomyReportHelper.PartSheet;
import com.ralnoro.risk.output.generators.TaxonomyReportHelper.ReportInfo;
import com.ralnoro.stress.config.bean.CellValue;
import com.ralnoro.stress.config.bean.HierarchyCategory.HierarchyCategoryCode;
import com.ralnoro.stress.config.bean.SheetData;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.process.parm.bean.PackagesReportsRun;
import com.ralnoro.stress.process.parm.bean.PackagesReportsRun.PackageReportType;
import com.ralnoro.stress.rest.reps.JobStatus;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.rest.reps.SheetHeaderNode;
import com.ralnoro.stress.taxonomy.DpmUtil;
import com.ralnoro.stress.taxonomy.DpmUtil.Dim;
import com.ralnoro.stress.util.BeanGetter;
import com.ralnoro.stress.util.DataKeyBuilder;
import com.ralnoro.stress.util.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.jdbc.core.JdbcTemplate;

public class PackageReportGenerator  extends OutputGenerator
{
	/**
	 * Columns, rows and sheets are built on first request and cached. sheetLoaded records which
	 * sheet codes have already had their keys rewritten and their data loaded.
	 */
	public static class StressReportData implements ReportData
	{
		private SheetDataCache dataCache;
		private SheetData sheetData;
		private List<Entry<String, String>> sheets;
		private List<Entry<String, String>> rows;
		private List<Entry<String, String>> columns;
		private Set<String> sheetLoaded;
		/**
		 * One builder is reused for every lookup and cleared before each key is built, so it only
		 * ever holds the current attempt.
		 */
		private DataKeyBuilder dkb = new DataKeyBuilder(4);

		public StressReportData(SheetData sheetData,
				SheetDataCache dataCache) {
			this.sheetData = sheetData;
			this.dataCache = dataCache;
			this.sheets = null;
			this.rows = null;
			this.columns = null;
			this.sheetLoaded = new HashSet<String>();
		}

		@Override
		public List<Entry<String, String>> getColumns() {
			if (columns == null) {
				columns = new ArrayList<Entry<String, String>>();
				collectCodes(columns, sheetData.getColumnHierarchy());
			}

			return columns;
		}

		@Override
		public List<Entry<String, String>> getRows() {
			if (rows == null) {
				rows = new ArrayList<Entry<String, String>>();
				collectCodes(rows, sheetData.getRowHierarchy());
			}

			return rows;
		}

		/**
		 * Walks the header tree depth-first and adds one entry per leaf, in tree order. The key is
		 * the code of the leaf's subtotal key for subtotals, otherwise of its line-item key. The
		 * value is the first non-empty name met going from the leaf up through its parents.
		 */
		private void collectCodes(List<Entry<String, String>> codes, List<SheetHeaderNode> nodes)
		{
			if (nodes != null) {
				for (SheetHeaderNode child: nodes) {
					if (child.isLeaf()) {
						String name = null;
						SheetHeaderNode node = child;
						while ((name == null || name.isEmpty()) && node != null) {
							name = node.getName();
							node = node.getParent();
						}
						codes.add(new KeyValue(DpmUtil.getCode(child.isSubtotal() ? child.getSubtotalLiKey() : child.getLiKey()), name));
					}
					else
						collectCodes(codes, child.getChildren());
				}
			}
		}

		/**
		 * Reads only the first CUSTOM filter, since the loop breaks after it. Its filter values
		 * become sheet codes, deduplicated in first-seen order, with the code used as both key and
		 * name; with no CUSTOM filter the list stays empty.
		 */
		@Override
		public List<Entry<String, String>> getSheets() {
			if (sheets == null) {
				Set<String> foundSheets = new HashSet<String>();
				sheets = new ArrayList<Entry<String, String>>();

				for (SheetFilter filter: sheetData.getProjectSheetData().getFilters(sheetData.getSheetKey())) {
					if (filter.getHierarchyCategoryCode() != HierarchyCategoryCode.CUSTOM)
						continue;

					for (String liKey: dataCache.getFilterValues(sheetData, filter.getHierarchyKey())) {
						String code = DpmUtil.getCode(liKey);

						if (!foundSheets.contains(code)) {
							sheets.add(new KeyValue(code, code));
							foundSheets.add(code);
						}
					}

					break;
				}
			}

			return sheets;
		}

		/**
		 * The first call for a sheet code points the sheet at that code. The CUSTOM filter gets
		 * that sheet's Z key, and each data point key in set 2 has its Z code replaced. The grid
		 * cells and the key-to-indices map are moved to the new keys, then the cache reloads the
		 * data.
		 */
		@Override
		public String getValue(String column, String row, String sheet)
		{
			if (!sheetLoaded.contains(sheet)) {
				Collection<SheetFilter> filters = sheetData.getProjectSheetData().getFilters(sheetData.getSheetKey());

				for (SheetFilter filter: filters) {
					if (filter.getHierarchyCategoryCode() != HierarchyCategoryCode.CUSTOM)
						continue;

					filter.setLiKey(DpmUtil.getLiKey(sheetData.getSheetName(), Dim.Z, sheet, false));

					// Set 2 holds the keys rewritten here, and the first element of set 1 plus '@'
					// is their prefix in the grid and map; set 1 must not be empty.
					Iterator<String> it = sheetData.getDataPointKeys().get(2).iterator();
					String dpkPrefix = sheetData.getDataPointKeys().get(1).iterator().next() + '@';
					Set<String> keys = new HashSet<String>();
					Set<int[]> indicesSet;
					Map<String, Set<int[]>> keysToIndices = sheetData.getKeysToIndices();

					while (it.hasNext()) {
						String dpk = it.next();
						indicesSet = keysToIndices.get(dpkPrefix + dpk);

						if (indicesSet == null)
							indicesSet = new HashSet<int[]>();

						dpk = DpmUtil.replaceCode(dpk, Dim.Z, sheet);
						keys.add(dpk);
						dpk = (dpkPrefix + dpk);

						// Each grid cell that held the old prefixed key now holds the new one. The
						// new key maps to the same index set, and the old map entry is left in
						// place.
						for (int[] indices: indicesSet)
							sheetData.getData()[indices[0]][indices[1]] = dpk;

						keysToIndices.put(dpk, indicesSet);
					}

					// Set 2 is replaced with the rewritten keys, without the prefix.
					sheetData.getDataPointKeys().set(2, keys);
					break;
				}

				dataCache.loadData(sheetData);
				sheetLoaded.add(sheet);
			}

			// A three-character column or row code is tried only with padding on. Other lengths
			// are tried padded, then unpadded, so up to four keys are tried, and the first whose
			// cell has a value object is returned.
			final boolean[] paddingTry3 = { true };
			final boolean[] paddingTry3or4 = { true, false };

			String sheetCode = DpmUtil.getTemplateCode(sheetData.getSheetName());

			for (boolean paddingX: (column.length() == 3) ? paddingTry3 : paddingTry3or4) {
				for (boolean paddingY: (row.length() == 3) ? paddingTry3 : paddingTry3or4) {
					dkb.clear();
					dkb.push(DpmUtil.getLiKey(sheetCode, Dim.X, column, paddingX), HierarchyCategoryCode.CUSTOM);
					dkb.push(DpmUtil.getLiKey(sheetCode, Dim.Y, row, paddingY), HierarchyCategoryCode.CUSTOM);

					// Sheet code 000 adds no Z member to the key.
					if (!sheet.equals("000"))
						dkb.push(DpmUtil.getLiKey(sheetCode, Dim.Z, sheet, false), HierarchyCategoryCode.CUSTOM);

					// TIME filters add their period id. Other filters add their line-item key
					// unless it holds _Z_, so the filter's Z key is not added next to the one
					// pushed above.
					for (SheetFilter filter: sheetData.getProjectSheetData().getFilters(sheetData.getSheetKey())) {
						if (filter.getHierarchyCategoryCode() == HierarchyCategoryCode.TIME)
							dkb.push(filter.getPeriodId(), HierarchyCategoryCode.TIME);
						else if (!filter.getLiKey().contains("_Z_"))
							dkb.push(filter.getLiKey(), filter.getHierarchyCategoryCode());
					}

					// Key parts are generated in CUSTOM, ENTITY, TIME category order.
					String dataKey = dkb.generate(HierarchyCategoryCode.CUSTOM, HierarchyCategoryCode.ENTITY, HierarchyCategoryCode.TIME);

					CellValue cellValue = sheetData.getProjectSheetData().getCellValue(dataKey);

					if (cellValue != null && cellValue.getValue() != null) {
						String value = cellValue.getValue().getValue();

						if (value != null) {
							// A stored ='Total' comes back as Total. Any other value starting with
							// = is resolved by the cache as a formula, and all other values are
							// returned as stored.
							if (value.startsWith("='") && value.endsWith("'")) {	// literal string value?

								value = value.substring(2);
								value = value.substring(0, value.length() - 1);
							}
							else if (value.startsWith("=")) {	// formula?
								value = dataCache.resolveFormula(sheetData, dataKey);
							}
						}

						return value;
					}
				}
			}

			// Reached when no tried key has a cell value.
			return null;
		}
	}

	/**
	 * At most one entry is open at a time: getStream closes the current entry before starting the
	 * next. Each report's bytes must therefore be fully written before the next stream is
	 * requested.
	 */
	private static class ZipStreamProvider implements StreamProvider {

		private final ZipOutputStream zos;
		private ZipEntryOutputStream zipEntry;

		public ZipStreamProvider(ZipOutputStream zos) {
			super();
			this.zos = zos;
			this.zipEntry = null;
		}

		@Override
		public OutputStream getStream(String reportId) {
			closeCurrentZipEntry();
			zipEntry = new ZipEntryOutputStream(reportId, zos, this);
			return zipEntry;
		}

		public void closeCurrentZipEntry() {
			if (zipEntry != null) {
				try {
					zos.flush();
					zos.closeEntry();
				}
				catch (IOException e) {
					// The IOException is wrapped unchecked, as this method declares no checked
					// exception.
					throw new StressException(e);
				}

				zipEntry = null;
			}
		}
	}

	/**
	 * Starts a zip entry named reportId plus .xlsx when built and passes every write to the shared
	 * zip stream. close ends only the current entry through the provider and leaves the zip stream
	 * open for later entries.
	 */
	private static class ZipEntryOutputStream extends OutputStream {

		private final ZipOutputStream zos;
		private final ZipStreamProvider zipStreamProvider;

		public ZipEntryOutputStream(String reportId, ZipOutputStream zos, ZipStreamProvider zipStreamProvider) {
			super();
			this.zos = zos;
			this.zipStreamProvider = zipStreamProvider;

			ZipEntry zipEntry = new ZipEntry(reportId+".xlsx");
			try {
				zos.putNextEntry(zipEntry);
			} catch (IOException e) {
				System.out.println(e.getMessage());
			}
		}

		public void write(int b) throws IOException {
			zos.write(b);
		}

		@Override
		public void write(byte[] b) throws IOException {
			zos.write(b);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			zos.write(b, off, len);
		}

		@Override
		public void flush() throws IOException {
			zos.flush();
		}

		@Override
		public void close() throws IOException {
			zipStreamProvider.closeCurrentZipEntry();
		}
	}

	public PackageReportGenerator() {
	}

	public void generate(IOutputGeneratorData data, OutputStream out)
			throws IOException {
		JobStatus validationStatus = null;
		AtomikosNonXADataSourceBean ds = (AtomikosNonXADataSourceBean)BeanGetter.getBean("stressDataSource");
		JdbcTemplate jdbcTemplate = new JdbcTemplate(ds);
		Set<Integer> sheetKeys = null;

		try {
			ObjectMapper objectMapper = new ObjectMapper();
			// The config's parms hold PackagesReportsRun JSON, and its report type picks the
			// branches below.
			PackagesReportsRun parm = objectMapper.readValue(getConfig().getParms(), PackagesReportsRun.class);
			PackageReportType pkgRepType = parm.getReportType();
			AtomikosNonXADataSourceBean sdsds = (AtomikosNonXADataSourceBean)BeanGetter.getBean("stressSSRDataSource");
			JdbcTemplate ssrJdbcTemplate = new JdbcTemplate(sdsds);

			Collection<ReportInfo> reportInfos = TaxonomyReportHelper.loadReportInfo(getConfig().getProjectKey(), parm.getTaxonomy(), parm.getModule(), ssrJdbcTemplate, null);

			// For landing-area data, each part sheet name maps to its report id. A merged part
			// name, when set, is used instead of that report's parts. The cast needs the config's
			// cache to be the landing-area type.
			if (data instanceof PackageLandingAreaData) {
				Map<String, String> sheetNameToTemplateCode = new HashMap<String, String>();

				for (ReportInfo info: reportInfos) {
					if (info.mergedPartName != null)
						sheetNameToTemplateCode.put(info.mergedPartName, info.reportId);
					else {
						for (PartSheet partSheet: info.reportPartsSheets) {
							sheetNameToTemplateCode.put(partSheet.reportPart, info.reportId);
						}
					}
				}

				((PackageLandingAreaData.LandingAreaSheetDataCache)getConfig().getDataCache()).setTaxonomyCodes(sheetNameToTemplateCode);
			}
			else if (pkgRepType != PackageReportType.XBRL) {
				// For other data of a type other than XBRL, every sheet referenced by the reports
				// is marked Executing first. validationStatus stays null otherwise, and the later
				// status updates are tied to it.
				validationStatus = JobStatus.Executing;
				sheetKeys = new HashSet<Integer>();

				for (ReportInfo info: reportInfos) {
					for (PartSheet partSheet: info.reportPartsSheets) {
						if (partSheet.sheet != null)
							sheetKeys.add(partSheet.sheet.getSheetKey());
					}
				}

				jdbcTemplate.update("UPDATE sheet_definition SET validation_status_cd = ?, " +
									"validation_dttm = CURRENT_TIMESTAMP where " +
									Utils.toLists("sheet_definition_sk", sheetKeys), validationStatus.getCode());
			}

			// Each CUSTOM filter's trailing code is replaced with 999, e.g. a key ending in 010
			// ends in 999 afterwards. This assumes the code is the key's suffix.
			for (SheetFilter filter: getConfig().getDataCache().getFilters()) {
				if (filter.getHierarchyCategoryCode() == HierarchyCategoryCode.CUSTOM) {
					String zCode = DpmUtil.getCode(filter.getLiKey());

					filter.setLiKey(filter.getLiKey().substring(0, filter.getLiKey().length() - zCode.length()) + "999");
				}
			}

			TaxonomyReportHelper taxReport = new TaxonomyReportHelper(getConfig().getProject(), getConfig().getDataCache());

			// XBRL generation always runs, but it writes to out only for the XBRL type and gets a
			// null stream otherwise.
			taxReport.generateXBRL(reportInfos, parm.getOwner(), parm.getTaxonomy(), parm.getModule(),
									parm.getEntityLikey(), parm.getTimeHierarchy(), parm.getTimeHierarchyLevel(),
									ssrJdbcTemplate,
									(pkgRepType == PackageReportType.XBRL) ? out : null);

			if (pkgRepType != PackageReportType.XBRL) {
				// Validation writes to out only for the Validation type. The flag tells it whether
				// the data is PackageReportData.
				taxReport.validate((data instanceof PackageReportData), (pkgRepType == PackageReportType.Validation) ? out : null);

				// Success is recorded only after validate returns, and only for sheets marked
				// Executing above.
				if (validationStatus == JobStatus.Executing) {
					validationStatus = JobStatus.Success;

					jdbcTemplate.update("UPDATE sheet_definition SET validation_status_cd = ?, " +
										"validation_dttm = CURRENT_TIMESTAMP where " +
										Utils.toLists("sheet_definition_sk", sheetKeys), validationStatus.getCode());
				}

				// Excel output wraps out in a zip with one .xlsx entry per report. The last entry
				// is closed explicitly before the zip is closed, and closing the zip also closes
				// out.
				if (pkgRepType == PackageReportType.Excel) {
					ZipOutputStream zos = new ZipOutputStream(out);
					StreamProvider zipStreamProvider = new ZipStreamProvider(zos);

					taxReport.generateExcel(zipStreamProvider);
					((ZipStreamProvider)zipStreamProvider).closeCurrentZipEntry();

					zos.close();
				}
			}

			out.flush();
		}
		catch (Exception e) {
			// A failure while the status is still Executing sets the same sheets to Error. The
			// exception is then rethrown wrapped in StressException.
			if (validationStatus == JobStatus.Executing) {
				jdbcTemplate.update("UPDATE sheet_definition SET validation_status_cd = ?, " +
									"validation_dttm = CURRENT_TIMESTAMP where " +
									Utils.toLists("sheet_definition_sk", sheetKeys), JobStatus.Error.getCode());
			}

			throw new StressException(e);
		}
	}
}
