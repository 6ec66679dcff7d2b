/*
 * Exercises the report management endpoints end to end through MockMvc against an in-memory H2
 * database, then checks the tables with JdbcTemplate. Helpers add reports through the JSON add
 * call, read back a report's stored path, and upload a bundled xlsx template. Filled spreadsheets
 * are parsed back with POI and PDFs with PDFBox. All tests share one context and database, so most
 * of them use their own org id to keep row counts apart.
 */
package com.ralmedex.report.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import com.jayway.jsonpath.JsonPath;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.util.StreamUtils;

/**
 * A named in-memory H2 database lives with the cached context, so rows added by one test stay
 * visible to later ones.
 */
@SpringBootTest(properties = "spring.datasource.url=jdbc:h2:mem:report")
@AutoConfigureMockMvc
class CoreReportControllerTest {
	/**
	 * Brand key that every report added by the helpers carries.
	 */
	static final String JXLS = "5F1C2A7D9E3B4C6A8D0E1F2A3B4C5D6E";
	/**
	 * Equals the org id the security service reports for the signed-in user by default, so
	 * templates filed under it can be read through getreportfile.
	 */
	static final String GENERAL_ORG = "9C876276D8884BFF94DF343E2A4EED7D";
	@Autowired
	MockMvc mvc;
	@Autowired
	JdbcTemplate jdbc;

	/**
	 * Adds a report through PUT add and returns the RWID from the JSON reply. An empty parentId
	 * makes a top-level node, and any state other than OK fails the test.
	 */
	String add(String name, String parentId, String orgId) throws Exception {
		String body = String.format("{\"REP_MINGC\":\"%s\",\"SYS_PARENTID\":\"%s\",\"ORGID\":\"%s\",\"REP_PINP\":\"%s\",\"REP_LEIX\":\"R\"}",
				name, parentId, orgId, JXLS);
		String ret = mvc.perform(put("/manager/corereport/add").contentType(MediaType.APPLICATION_JSON).content(body))
				.andExpect(jsonPath("$.state").value("OK")).andReturn().getResponse().getContentAsString();
		return JsonPath.read(ret, "$.data.RWID");
	}

	/**
	 * Reads the stored underscore-joined path straight from the table.
	 */
	String parents(String id) {
		return jdbc.queryForObject("SELECT SYS_PARENTS FROM CORE_REPORT WHERE RWID = ?", String.class, id);
	}

	byte[] template() throws Exception {
		return StreamUtils.copyToByteArray(getClass().getResourceAsStream("/report.xlsx"));
	}

	/**
	 * Adds a top-level report and uploads the bundled template to it as 模板.xlsx in the file form
	 * field.
	 */
	String addWithTemplate(String name, String orgId) throws Exception {
		String id = add(name, "", orgId);
		mvc.perform(multipart("/manager/corereport/upload").file(new MockMultipartFile("file", "模板.xlsx", null, template()))
				.param("id", id)).andExpect(jsonPath("$.state").value("OK"));
		return id;
	}

	/**
	 * Sends the request with a non-browser User-Agent, expects 201 Created, and parses the body as
	 * a workbook, returning its first sheet.
	 */
	Sheet filled(MockHttpServletRequestBuilder request) throws Exception {
		byte[] bytes = mvc.perform(request.header("User-Agent", "curl")).andExpect(status().isCreated())
				.andReturn().getResponse().getContentAsByteArray();
		return WorkbookFactory.create(new ByteArrayInputStream(bytes)).getSheetAt(0);
	}

	@Test
	void mainPage() throws Exception {
		mvc.perform(get("/manager/corereport/")).andExpect(status().isOk())
				.andExpect(view().name("manager/corereport/main_corereport"));
	}

	@Test
	void addKeepsThePathFromTheTop() throws Exception {
		String parent = add("父", "", "ORG_ADD");
		String child = add("子", parent, "ORG_ADD");
		// Ids are 32 characters, the length of an upper-case UUID with its dashes removed.
		assertEquals(32, parent.length());
		// A top-level report's path is just its own id.
		assertEquals(parent, parents(parent));
		assertEquals(parent + "_" + child, parents(child));
	}

	@Test
	void modifyRepathsTheMovedSubtree() throws Exception {
		String a = add("A", "", "ORG_MOD");
		String b = add("B", a, "ORG_MOD");
		String c = add("C", b, "ORG_MOD");
		String d = add("D", "", "ORG_MOD");
		// Moves B from under A to under D. C's path must follow its parent, while A's path stays
		// as it was.
		mvc.perform(post("/manager/corereport/modify").contentType(MediaType.APPLICATION_JSON)
				.content("{\"RWID\":\"" + b + "\",\"SYS_PARENTID\":\"" + d + "\",\"REP_MINGC\":\"B2\"}"))
				.andExpect(jsonPath("$.state").value("OK"));
		assertEquals(d + "_" + b, parents(b));
		assertEquals(d + "_" + b + "_" + c, parents(c));
		assertEquals(a, parents(a));
		assertEquals("B2", jdbc.queryForObject("SELECT REP_MINGC FROM CORE_REPORT WHERE RWID = ?", String.class, b));
	}

	@Test
	void removeDeletesTheGivenIds() throws Exception {
		String a = add("A", "", "ORG_DEL");
		String b = add("B", "", "ORG_DEL");
		// An ids string holding only a space is refused with an ERROR reply, not an exception.
		mvc.perform(delete("/manager/corereport/remove").contentType(MediaType.APPLICATION_JSON).content("{\"ids\":\" \"}"))
				.andExpect(jsonPath("$.state").value("ERROR")).andExpect(jsonPath("$.msg").value("请选择需要删除的报表"));
		mvc.perform(delete("/manager/corereport/remove").contentType(MediaType.APPLICATION_JSON)
				.content("{\"ids\":\"" + a + "," + b + "\"}")).andExpect(jsonPath("$.state").value("OK"));
		// Both comma-separated ids are deleted, leaving no rows for the org.
		assertEquals(0, jdbc.queryForObject("SELECT COUNT(1) FROM CORE_REPORT WHERE ORGID = 'ORG_DEL'", Integer.class));
	}

	@Test
	void queryListsTheReportsOfAnOrg() throws Exception {
		add("甲", "", "ORG_QUERY");
		add("乙", "", "ORG_OTHER");
		// ORGID filters the list, so the report of the other org must not appear.
		mvc.perform(post("/manager/corereport/query").param("ORGID", "ORG_QUERY"))
				.andExpect(jsonPath("$.state").value("OK")).andExpect(jsonPath("$.data.length()").value(1))
				.andExpect(jsonPath("$.data[0].REP_MINGC").value("甲"));
	}

	@Test
	void uploadStoresTheFileAndDownloadGivesItBack() throws Exception {
		String empty = add("空", "", "ORG_FILE");
		// A report with no uploaded file gets an ERROR reply instead of an empty download.
		mvc.perform(get("/manager/corereport/download").param("id", empty))
				.andExpect(jsonPath("$.state").value("ERROR")).andExpect(jsonPath("$.msg").value("报表文件未导入，无法导出"));
		String id = addWithTemplate("报表", "ORG_FILE");
		// The suffix comes from the uploaded file name, and the path becomes the report-server
		// link for this id.
		assertEquals(".xlsx", jdbc.queryForObject("SELECT REP_SUFFIX FROM CORE_REPORT WHERE RWID = ?", String.class, id));
		assertEquals("manager/corereport/reportserver?reportid=" + id,
				jdbc.queryForObject("SELECT REP_LUJ FROM CORE_REPORT WHERE RWID = ?", String.class, id));
		// Download returns the stored bytes unchanged with status 201, named after the report plus
		// its suffix, with the same header encoding the processor uses.
		byte[] bytes = mvc.perform(get("/manager/corereport/download").param("id", id)).andExpect(status().isCreated())
				.andExpect(header().string("Content-Disposition", "attachment; filename=" + new String("报表.xlsx".getBytes("UTF-8"), "iso-8859-1")))
				.andReturn().getResponse().getContentAsByteArray();
		assertArrayEquals(template(), bytes);
	}

	@Test
	void reportserverFillsTheTemplate() throws Exception {
		String id = addWithTemplate("填充", GENERAL_ORG);
		// With format xlsx the filled workbook comes back as is. The template writes the title
		// variable to A1, then one row for each name in CORE_REPORT in REP_MINGC order, which
		// includes reports from earlier tests.
		Sheet sheet = filled(get("/manager/corereport/reportserver").param("reportid", id).param("format", "xlsx")
				.param("title", "标题"));
		assertEquals("标题", sheet.getRow(0).getCell(0).getStringCellValue());
		List<String> names = jdbc.queryForList("SELECT REP_MINGC FROM CORE_REPORT ORDER BY REP_MINGC", String.class);
		assertEquals(names.size() + 1, sheet.getPhysicalNumberOfRows());
		assertEquals(names.get(0), sheet.getRow(1).getCell(0).getStringCellValue());
	}

	@Test
	void getreportfileRefusesAnotherOrgsTemplate() throws Exception {
		String id = addWithTemplate("本单位", GENERAL_ORG);
		Sheet sheet = filled(get("/manager/corereport/getreportfile").param("reportid", id).param("format", "xlsx")
				.param("title", "T"));
		assertEquals("T", sheet.getRow(0).getCell(0).getStringCellValue());
		String other = addWithTemplate("外单位", "ORG_ELSE");
		// Another org's template is refused. MockMvc rethrows the failure with the service's
		// message carried by the cause.
		Exception e = assertThrows(Exception.class, () -> mvc.perform(get("/manager/corereport/getreportfile")
				.param("reportid", other).param("format", "xlsx")));
		assertEquals("无法获取报表模板", e.getCause().getMessage());
	}

	@Test
	void copytoCopiesTheTreeOnceAndNotToTheSourceOrGeneralOrg() throws Exception {
		String a = add("A", "", "ORG_SRC");
		String b = add("B", a, "ORG_SRC");
		// JSON for copyto, with the two source ids, the source org and a slot for the list of
		// destination orgs.
		String copy = "{\"srcids\":[\"" + a + "\",\"" + b + "\"],\"sourceorgid\":\"ORG_SRC\",\"desorgid\":[%s]}";
		mvc.perform(post("/manager/corereport/copyto").contentType(MediaType.APPLICATION_JSON)
				.content(String.format(copy, "\"ORG_DES\""))).andExpect(jsonPath("$.state").value("OK"));
		// Copies are found through SOURCEID, the id each one was copied from.
		String newA = jdbc.queryForObject("SELECT RWID FROM CORE_REPORT WHERE ORGID = 'ORG_DES' AND SOURCEID = ?", String.class, a);
		String newB = jdbc.queryForObject("SELECT RWID FROM CORE_REPORT WHERE ORGID = 'ORG_DES' AND SOURCEID = ?", String.class, b);
		// The copied child's path is rebuilt from the new ids, not the source ones.
		assertEquals(newA + "_" + newB, parents(newB));
		// Each bad list pairs ORG_NEW with one refused org: the source itself, the general org, or
		// an org that already holds the copies.
		for (String[] bad : new String[][] { { "\"ORG_NEW\",\"ORG_SRC\"", "不能自己复制自己" },
				{ "\"ORG_NEW\",\"" + GENERAL_ORG + "\"", "不能把个性报表复制到通用单位下" },
				{ "\"ORG_NEW\",\"ORG_DES\"", "选择的单位已经存在对应的报表，不能覆盖过去" } }) {
			Exception e = assertThrows(Exception.class, () -> mvc.perform(post("/manager/corereport/copyto")
					.contentType(MediaType.APPLICATION_JSON).content(String.format(copy, bad[0]))));
			assertEquals(bad[1], e.getCause().getMessage());
		}
		// ORG_NEW stays empty, so a refused list copies to none of its orgs, and ORG_DES still
		// holds only its first two copies.
		assertEquals(0, jdbc.queryForObject("SELECT COUNT(1) FROM CORE_REPORT WHERE ORGID = 'ORG_NEW'", Integer.class));
		assertEquals(2, jdbc.queryForObject("SELECT COUNT(1) FROM CORE_REPORT WHERE ORGID = 'ORG_DES'", Integer.class));
	}

	@Test
	void withoutFormatTheReportIsAPdfShownInTheViewer() throws Exception {
		String id = addWithTemplate("查看", GENERAL_ORG);
		// A browser User-Agent with no format gets the viewer page, titled with the report name,
		// whose url points at getreportfile with the configured token.
		mvc.perform(get("/manager/corereport/reportserver").param("reportid", id).header("User-Agent", "Mozilla/5.0"))
				.andExpect(view().name("manager/pdf/viewer")).andExpect(request().attribute("title", "查看"))
				.andExpect(request().attribute("url", "getreportfile?reportid=" + id + "&tokenId=LOCALTOKEN"));
		// Sixty extra names push the filled sheet past the 49 rows one A4 page holds, which forces
		// a second page.
		for (int i = 0; i < 60; i++) {
			jdbc.update("INSERT INTO CORE_REPORT (RWID, REP_MINGC, ORGID) VALUES (?, ?, 'ORG_PAGES')", "PAGE" + i, "页" + i);
		}
		byte[] bytes = mvc.perform(get("/manager/corereport/getreportfile").param("reportid", id).param("title", "标题"))
				.andExpect(status().isCreated()).andReturn().getResponse().getContentAsByteArray();
		try (PDDocument doc = PDDocument.load(bytes)) {
			String text = new PDFTextStripper().getText(doc);
			// The PDF text must contain the title, this report's name and the last inserted name,
			// which proves that rows on later pages were written.
			assertTrue(text.contains("标题") && text.contains("查看") && text.contains("页59"), text);
			assertTrue(doc.getNumberOfPages() > 1);
		}
		// An Internet Explorer agent, recognised by MSIE or Trident, gets the PDF bytes directly
		// with status 200 instead of the viewer page.
		bytes = mvc.perform(get("/manager/corereport/reportserver").param("reportid", id)
				.header("User-Agent", "Mozilla/4.0 (compatible; MSIE 10.0; Windows NT 6.1; Trident/6.0)"))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
		assertEquals("%PDF", new String(bytes, 0, 4));
	}
}
