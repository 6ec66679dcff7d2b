/*
 * Spring MVC controller under manager/corereport that manages report records and their template
 * files. The add, modify, remove, query and copyto endpoints pass request bodies or parameters to
 * CoreReportService and wrap the result in RetVo or RetPageVo. Upload finds the report's brand in
 * a dictionary and builds the report URL from a JSON format string held in that entry. It also
 * stores the uploaded bytes and file suffix on the entity, and download streams those stored bytes
 * back as an attachment. The reportserver endpoint either streams a rendered report through
 * CoreReportServerService or returns a viewer page whose URL calls getreportfile with the same
 * parameters.
 */
package com.ralmedex.report.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ralmedex.manager.service.CoreDictionaryService;
import com.ralmedex.report.entity.CoreReport;
import com.ralmedex.report.service.CoreReportReader;
import com.ralmedex.report.service.CoreReportServerService;
import com.ralmedex.report.service.CoreReportService;
import com.ralmedex.report.service.impl.CoreReportDbReaderImpl;
import com.ralmedex.z1.core.base.BaseController;
import com.ralmedex.z1.core.base.BaseKeyValue;
import com.ralmedex.z1.core.base.RetPageVo;
import com.ralmedex.z1.core.base.RetVo;
import com.ralmedex.z1.core.base.RetVo.retstate;
import com.ralmedex.z1.core.context.Context;
import com.ralmedex.z1.core.util.CookieUtil;
import com.ralmedex.z1.core.util.FileUitls;
import com.ralmedex.z1.core.util.WebUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;

@Controller
@RequestMapping("manager/corereport")
public class CoreReportController extends BaseController {
	private static final Logger logger = LoggerFactory.getLogger(CoreReportController.class);
	@Autowired
	CoreReportService coreReportService;
	@Autowired
	CoreDictionaryService coreDictionaryService;
	@Autowired
	CoreReportReader coreReportReader;
	/**
	 * Passed as RWID to the dictionary lookup in upload to fetch the report brand entries.
	 */
	public final String DICT_REPORT = "EBB0373768D8465E8B946F5099028CA9";// 报表品牌字典
	/**
	 * Brand key compared with REP_PINP; a report of this brand with no stored suffix is downloaded
	 * with ".cpt" appended.
	 */
	public final String FINE_REPORT = "385D6FF9B8344D2D86F17BF98218B74A";// 帆软品牌
	/**
	 * When REP_LEIX equals this value, upload takes the "input" URL template instead of the
	 * "report" one.
	 */
	public final String REPORT_TYPE_INPUT = "D910CAB4442F4E9AB0B3D63D7980CF6A";// 填报类型报表
	@Autowired
	CoreReportServerService coreReportServerService;

	@ResponseBody
	@RequestMapping(value = { "/test" }, method = RequestMethod.GET)
	public String test(HttpServletRequest request) throws Throwable {
		return null;
	}

	@RequestMapping(value = { "/" }, method = RequestMethod.GET)
	public String main(HttpServletRequest request) {
		return "manager/corereport/main_corereport";
	}

	@ResponseBody
	@RequestMapping(value = { "modify" }, method = RequestMethod.POST)
	public RetVo modify(@RequestBody CoreReport table) throws Exception {
		coreReportService.modify(table);
		return RetVo.getNewInstance(retstate.OK, null, null);
	}

	@ResponseBody
	@RequestMapping(value = { "add" }, method = RequestMethod.PUT)
	public RetVo add(@RequestBody CoreReport table) throws Exception {
		CoreReport ret = coreReportService.addEntity(table);
		return RetVo.getNewInstance(retstate.OK, null, ret);
	}

	@ResponseBody
	@RequestMapping(value = { "remove" }, method = RequestMethod.DELETE)
	public RetVo remove(@RequestBody Map<String, Object> params) throws Exception {
		// The ids arrive as one comma-separated string, for example "a,b", which becomes
		// ["a","b"]; a non-string value fails the cast.
		String ids = (String) params.get("ids");
		if (StringUtils.isBlank(ids)) {
			return RetVo.getNewInstance(retstate.ERROR, "请选择需要删除的报表", null);
		}
		String[] rwids = ids.split(",");
		// The deleted count is only logged, so the reply is OK even when nothing matched.
		int nCount = coreReportService.removeByIds(Arrays.asList(rwids));
		logger.info("删除报表：count = {},rwids = {}", nCount, ids);
		return RetVo.getNewInstance(retstate.OK, null, null);
	}

	@ResponseBody
	@RequestMapping(value = { "query" }, method = RequestMethod.POST)
	public RetPageVo query(@RequestParam Map<String, Object> params) throws Exception {
		List<CoreReport> ret = coreReportService.findList(params);
		return RetPageVo.getNewInstance(retstate.OK, null, ret);
	}

	/**
	 * Returns the stream of the first non-null uploaded file and appends its extension, dot
	 * included, to suffix; for "sales.v2.cpt" it appends ".cpt". Returns null when the request is
	 * not multipart or carries no file. The caller must close the stream. The cast needs the
	 * request to be already resolved as multipart.
	 */
	protected InputStream getfileInputStream(HttpServletRequest request, HttpServletResponse response,
			StringBuilder suffix) throws IOException {
		CommonsMultipartResolver multipartResolver = new CommonsMultipartResolver(
				request.getSession().getServletContext());
		if (multipartResolver.isMultipart(request)) {
			// 转换成多部分request
			MultipartHttpServletRequest multiRequest = (MultipartHttpServletRequest) request;
			// 取得request中的所有文件名
			Iterator<String> iterator = multiRequest.getFileNames();
			while (iterator.hasNext()) {
				// 取得上传文件
				MultipartFile multiFile = multiRequest.getFile(iterator.next());
				if (multiFile != null) {
					String fileName = multiFile.getOriginalFilename();
					if (fileName.contains(".")) {
						suffix.append(fileName.substring(fileName.lastIndexOf(".")));
					}
					return multiFile.getInputStream();
				}
			}
		}
		return null;
	}

	/**
	 * Recurses up SYS_PARENTID until a blank parent is reached. A root "A" with child "B" yields
	 * "A" + SEPARATOR + "B". Every parent id must resolve to an entity.
	 */
	private String getReportParentNames(String reportId) throws Exception {
		CoreReport entity = coreReportService.getEntity(reportId);
		if (StringUtils.isBlank(entity.getSYS_PARENTID())) {
			return entity.getREP_MINGC();
		}
		return getReportParentNames(entity.getSYS_PARENTID()) + FileUitls.SEPARATOR + entity.getREP_MINGC();
	}

	@ResponseBody
	@RequestMapping(value = { "download" }, method = RequestMethod.GET)
	public void downLoad(@RequestParam String id, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		CoreReport report = coreReportService.getEntity(id);
		// One error reply is prepared up front, and each failure branch only swaps its message.
		RetVo retVo = RetVo.getNewInstance(retstate.ERROR, "下载失败", null);
		boolean isIE = WebUtils.isIEBrowser(request);
		// IE gets text/plain for JSON error bodies. The content type changes to octet-stream only
		// once streaming starts.
		setResponseContentTypeAndStatus(response, isIE ? MediaType.TEXT_PLAIN : MediaType.APPLICATION_JSON_UTF8,
				HttpStatus.OK);
		if (null == report || StringUtils.isBlank(id)) {
			logger.error("无法获取报表信息：id = {}", id);
			retVo.setMsg("导出失败：无法获取报表信息");
			writeJsonToResponse(response, retVo);
			return;
		}

		File file = null;
		// Without stored bytes every branch ends with an error reply, so only REP_FILEDATA is ever
		// streamed.
		if (report.getREP_FILEDATA() == null) {
			if (StringUtils.isBlank(report.getREP_WENJLJ())) {
				retVo.setMsg("报表文件未导入，无法导出");
				writeJsonToResponse(response, retVo);
				return;
			}
			// 获取数据库目录
			String fullFileName = FileUitls.getRealPath(report.getREP_WENJLJ());
			file = new File(fullFileName);
			if (!file.exists() || !file.isFile()) {
				retVo.setMsg("导出失败：报表文件不存在");
				writeJsonToResponse(response, retVo);
				return;
			}
			// 只导出数据库中的报表模板文件
			retVo.setMsg("报表文件未导入，无法导出");
			writeJsonToResponse(response, retVo);
			return;
		}

		// 优先导出数据库中报表模板文件
		byte[] bytes = report.getREP_FILEDATA();
		InputStream is = null;
		if(bytes!=null) {
			is = new ByteArrayInputStream(bytes);
		}else {
			is = new FileInputStream(file);	
		}
		try {
			String downloadId = request.getParameter("_downloadid");
			// A null suffix counts as empty, so the name is just REP_MINGC.
			String suffix = report.getREP_SUFFIX() == null ? "" : report.getREP_SUFFIX();
			String fileName = report.getREP_MINGC() + suffix;
			// 帆软
			if (FINE_REPORT.equals(report.getREP_PINP()) && StringUtils.isBlank(suffix)) {
				fileName += ".cpt";
			}
			// Re-reads the UTF-8 bytes as ISO-8859-1 so the header carries the raw UTF-8 bytes.
			// Each Chinese character becomes three Latin-1 characters, so "报表.cpt" turns into 6
			// characters plus ".cpt".
			String downloadFileName = new String(fileName.getBytes("UTF-8"), "iso-8859-1");
			response.setHeader("Content-Disposition", "attachment; filename=" + downloadFileName);
			// IE gets 200 and other browsers get 201 Created.
			setResponseContentTypeAndStatus(response, MediaType.APPLICATION_OCTET_STREAM,
					isIE ? HttpStatus.OK : HttpStatus.CREATED);
			if (StringUtils.isNotBlank(downloadId)) {
				// The cookie "_downloadid" + id is set before any body bytes, because headers
				// cannot change once the output is committed.
				String cookieName = "_downloadid" + downloadId;
				CookieUtil.setCookie(cookieName, downloadId, 5, request, response);
			}
			IOUtils.copyLarge(is, response.getOutputStream());
			// Nulling the stream stops the finally block from closing it a second time.
			is.close();is = null;
			response.flushBuffer();
		} catch (Exception e) {
			logger.error("报表导出异常：rwid = {}", id, e);
			retVo.setMsg("报表导出异常");
			// The content type is switched back so the error JSON is not labelled as octet-stream.
			setResponseContentTypeAndStatus(response, isIE ? MediaType.TEXT_PLAIN : MediaType.APPLICATION_JSON_UTF8,
					HttpStatus.OK);
			writeJsonToResponse(response, retVo);
			return;
		} finally {
			// 关闭流
			if (null != is) {
				is.close();
			}
		}
	}

	@ResponseBody
	@RequestMapping(value = { "upload" }, method = RequestMethod.POST)
	public RetVo upload(@RequestParam Map<String, Object> params, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String id = request.getParameter("id");
		// The id comes from the request parameters, and the entity must exist because its brand
		// and type are read below.
		CoreReport entity = coreReportService.getEntity(id);
		// 字典项
		List<BaseKeyValue> pp = coreDictionaryService.getDictionary(new HashMap<String, Object>(1) {
			{
				put("RWID", DICT_REPORT);
			}
		});
		InputStream ins = null;
		String url = "";
		// Takes the first dictionary entry whose DCMX_KEY matches the brand, ignoring case. Its
		// ZDZ_ZIDZ is JSON holding "input" and "report" format strings that are filled with RWID;
		// for example {"report":"view?id=%s"} with RWID "42" gives "view?id=42".
		for (BaseKeyValue p : pp) {
			if (!p.getDCMX_KEY().equalsIgnoreCase(entity.getREP_PINP())) {
				continue;
			}
			if (entity.getREP_LEIX().equalsIgnoreCase(REPORT_TYPE_INPUT)) {
				url = String.format(((JSONObject) JSON.parse(p.getZDZ_ZIDZ())).getString("input"), entity.getRWID());
			} else {
				url = String.format(((JSONObject) JSON.parse(p.getZDZ_ZIDZ())).getString("report"), entity.getRWID());
			}
			// The file is read only for a matching brand. With no match the url stays blank and
			// the method returns an error before anything is saved.
			StringBuilder suffix = new StringBuilder();
			ins = getfileInputStream(request, response, suffix);
			// The stored suffix is replaced only when the uploaded name has a dot; otherwise the
			// previous suffix stays.
			if (StringUtils.isNotBlank(suffix.toString())) {
				entity.setREP_SUFFIX(suffix.toString());
			}
			break;
		}
		if (StringUtils.isBlank(url)) {
			return RetVo.getNewInstance(retstate.ERROR, "报表品牌不在字典中，无法导入", null);
		}
		entity.setREP_LUJ(url);
		// Without a file only the URL and suffix are updated, and REP_FILEDATA keeps its old
		// bytes.
		if(ins!=null) {
			try {
				entity.setREP_FILEDATA(IOUtils.toByteArray(ins));
			} finally {
				ins.close();
			}
		}
		coreReportService.modify(entity);
		return RetVo.getNewInstance(retstate.OK, null, entity);
	}

	@RequestMapping("reportserver")
	public String reportServer(@RequestParam String reportid, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		if (StringUtils.isBlank(reportid)) {
			throw new Exception("缺少报表Id");
		}
		boolean islessIE11 = isLessIE11(request);
		Map<String, Object> params = getRequestMap(request);
		String format = (String) params.get("format");
		// The report streams directly for browsers older than IE11, or when format is given and is
		// not "pdf". For example, format=xls streams, while format=pdf or no format goes to the
		// viewer page.
		boolean isdownload = islessIE11 || (format != null && !"pdf".equals(format));
		if (isdownload) {
			boolean isIE = WebUtils.isIEBrowser(request);
			setResponseContentTypeAndStatus(response, MediaType.APPLICATION_OCTET_STREAM,
					isIE ? HttpStatus.OK : HttpStatus.CREATED);
			coreReportServerService.show(reportid, params, response);
			// A null view name is returned because the response body has already been written.
			return null;
		}
		// Builds a relative URL back to getreportfile that carries the current user's tokenId and
		// every other parameter, URL-encoded; a reportid of "r 1" becomes "r+1".
		StringBuffer url = new StringBuffer(
				"getreportfile?reportid=" + URLEncoder.encode(reportid, "UTF-8") + "&tokenId=" + Context.getInstance().securityService.getCurrentUser().getTokenId());
		for (String key : params.keySet()) {
			// reportid and tokenId are skipped, ignoring case, because the URL already holds them.
			if ("reportid".equalsIgnoreCase(key)||"tokenId".equalsIgnoreCase(key)) {
				continue;
			}
			url.append("&" + URLEncoder.encode(key, "UTF-8") + "="
					+ URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
		}
		request.setAttribute("url", url.toString());
		// The created report is used here only for its name, which becomes the page title.
		CoreReportDbReaderImpl.RetReport rp = coreReportReader.createReport(reportid);
		request.setAttribute("title", rp.getReportName());
		return "manager/pdf/viewer";
	}

	@RequestMapping("getreportfile")
	public void getreportfile(@RequestParam String reportid, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		if (StringUtils.isBlank(reportid)) {
			throw new Exception("缺少报表Id");
		}
		boolean isIE = WebUtils.isIEBrowser(request);
		setResponseContentTypeAndStatus(response, MediaType.APPLICATION_OCTET_STREAM,
				isIE ? HttpStatus.OK : HttpStatus.CREATED);
		Map<String, Object> params = getRequestMap(request);
		coreReportServerService.show(reportid, params, response);
	}

	/**
	 * Expects a User-Agent header. IE11 is recognised by "trident" together with "rv:11.0" and
	 * counts as not older; earlier IE versions send "msie".
	 */
	private boolean isLessIE11(HttpServletRequest request) {
		String useragent = request.getHeader("User-Agent").toLowerCase();
		String ieName = "msie";
		boolean isIE11 = useragent.contains("trident") && useragent.contains("rv:11.0");
		if (isIE11)
			return false;
		if (useragent.contains(ieName))
			return true;
		else
			return false;
	}

	/**
	 * Multi-valued parameters are joined with commas, so a=1&a=2 gives "1,2".
	 */
	private Map<String, Object> getRequestMap(HttpServletRequest request) {
		Map<String, Object> ret = new HashMap<String, Object>(16);
		Map<String, String[]> paramMap = request.getParameterMap();
		for (Map.Entry<String, String[]> e : paramMap.entrySet()) {
			ret.put(e.getKey(), StringUtils.join(e.getValue(), ","));
		}
		return ret;
	}

	@ResponseBody
	@RequestMapping(value = { "/copyto" }, method = RequestMethod.POST)
	public RetVo copyTo(@RequestBody Map<String, Object> params) throws Exception {
		// Raw casts: srcids and desorgid must be JSON arrays and sourceorgid a string.
		coreReportService.copyTo((List) params.get("srcids"), (List) params.get("desorgid"),
				(String) params.get("sourceorgid"));
		return RetVo.getNewInstance(retstate.OK, "", null);
	}
}
