/*
 * Maintains CORE_REPORT rows as a tree in which SYS_PARENTID names the parent and SYS_PARENTS
 * holds the path of RWIDs from the top, joined by "_". addEntity builds that path from the
 * parent's stored path. modify rebuilds it when a node moves and rewrites the rows found under it.
 * copyTo clones a set of templates into other orgs under new IDs and rebuilds parent links and
 * paths among the copies. The class-level transaction rolls back on any exception, so a failure in
 * a later step undoes earlier inserts and updates.
 */
package com.ralmedex.report.service.impl;

import com.ralmedex.report.entity.CoreReport;
import com.ralmedex.report.mapper.CoreReportMapper;
import com.ralmedex.report.service.CoreReportService;
import com.ralmedex.z1.core.base.BaseServiceImpl;
import com.ralmedex.z1.core.util.UtilServiceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Transactional(rollbackFor = Exception.class)
@Service
public class CoreReportServiceImpl extends BaseServiceImpl<CoreReport> implements CoreReportService {
	@Autowired
	CoreReportMapper  coreReportMapper;
	@Override
	public CoreReport addEntity(CoreReport entity) throws Exception {
		// A new UUID is drawn on every call but is used only when the caller left RWID blank.
		String key=UtilServiceImpl.getUUID();
		if(StringUtils.isBlank(entity.getRWID())) {
			entity.setRWID(key);
		}
		String sysparentid=entity.getSYS_PARENTID();
		if(StringUtils.isNotBlank(sysparentid)) {
			CoreReport pEntity = coreReportMapper.selectByPrimaryKey(sysparentid);
			// The child path is the parent's path plus its own ID: a parent path "A_B" and an RWID
			// "C" give "A_B_C".
			entity.setSYS_PARENTS(pEntity.getSYS_PARENTS()+"_"+entity.getRWID());
		}else {
			entity.setSYS_PARENTS(entity.getRWID());
		}
		coreReportMapper.insertSelective(entity);
		// Returns the row as read back from the table, not the object that was passed in.
		entity=coreReportMapper.selectByPrimaryKey(entity.getRWID());
		return entity;
	}
	
	@Override
	public int modify(CoreReport entity) throws Exception {
		// A null parent becomes "" so the equals check works; a blank parent means top level.
		String sysparentid=entity.getSYS_PARENTID()==null?"":entity.getSYS_PARENTID();
		String rwid=entity.getRWID();
		CoreReport oldEntity=coreReportMapper.selectByPrimaryKey(rwid);
		String oldsparentid=oldEntity.getSYS_PARENTID();
		if(!sysparentid.equals(oldsparentid)) {//父ID发生变化，需要更改SYS_PARENTS
			if(StringUtils.isBlank(sysparentid)) {//如果改到顶级
				entity.setSYS_PARENTS(rwid);
			}else {//如果移到别的节点下面
				CoreReport pEntity = coreReportMapper.selectByPrimaryKey(sysparentid);
				entity.setSYS_PARENTS(pEntity.getSYS_PARENTS()+"_"+rwid);
			}
			//更改子节点SYS_PARENTS
			Map<String,Object> map = new HashMap<String,Object>(1);
			map.put("SYS_PARENTID", rwid);
			List<CoreReport> dataList=coreReportMapper.selectList(map);
			String parents=entity.getSYS_PARENTS();
			for(CoreReport coreReport:dataList) {
				if(rwid.equals(coreReport.getRWID())) {
					continue;
				}
				String childparents=coreReport.getSYS_PARENTS();
				// The child's path after this node's ID is kept and appended to the new path; the
				// 32 assumes RWIDs of that length. For example, with a new path "B_X" and a child
				// path "A_X_C", the tail "_C" gives "B_X_C".
				int index=childparents.indexOf(rwid);
				coreReport.setSYS_PARENTS(parents+childparents.substring(index+32));
				coreReportMapper.updateByPrimaryKeySelective(coreReport);
			}
		}
		// The node itself is updated after its children, using the path computed above.
		return coreReportMapper.updateByPrimaryKeySelective(entity);
	}

	/* (non-Javadoc)
	 * 功能：复制报表模板到另一个单位下
	 * 参数：sourceidList-源RWID列表
	 * desOrgidList-目标单位ID列表
	 * sourceOrgid-源单位ID，用于检查是否复制到当前单位
	 * @see com.ralmedex.report.service.CoreReportService#copyTo(java.util.List, java.util.List, java.lang.String)
	 */
	@Override
	public void copyTo(List<String> sourceidList, List<String> desOrgidList,String sourceOrgid) throws Exception {
		if(sourceidList==null||sourceidList.size()==0) {
			throw new Exception("请选择需要复制的报表");
		}
		if(desOrgidList==null||desOrgidList.size()==0) {
			throw new Exception("请选择需要复制到的单位");
		}
		List<CoreReport> dataList = coreReportMapper.selectAll(sourceidList);
		if(dataList.size()==0) {
			return ;
		}
		//记录源报表的原始ID，每个目标单位复制前还原
		List<String> sourceRwids=new ArrayList<String>(dataList.size());
		List<String> sourceParentids=new ArrayList<String>(dataList.size());
		// The same CoreReport objects are reused for every target org, so their original RWIDs and
		// parents are saved here.
		for(CoreReport coreReport:dataList) {
			sourceRwids.add(coreReport.getRWID());
			sourceParentids.add(coreReport.getSYS_PARENTID());
		}
		Map<String,Object>map = new HashMap<String,Object>(2);
		map.put("SOURCEID", sourceidList);
		for(String desOrgid:desOrgidList) {
			//用于存储SOURCEID和父子节点关系
			Map<String, CoreReport> keymap=new HashMap<String, CoreReport>(16);
			// Targets are checked inside the loop, so earlier orgs may already be inserted when a
			// later one fails; the transaction rollback undoes them.
			if(desOrgid.equals(sourceOrgid)) {
				throw new Exception("不能自己复制自己");
			}
			if("9C876276D8884BFF94DF343E2A4EED7D".equals(desOrgid)) {
				throw new Exception("不能把个性报表复制到通用单位下");
			}
			map.put("ORGID", desOrgid);
			int existcount=coreReportMapper.selectCountByCondition(map);
			if(existcount>0) {//如果此时的单位存在了，则不能覆盖
				throw new Exception("选择的单位已经存在对应的报表，不能覆盖过去");
			}
			// Restores the original IDs that the previous target's loop overwrote.
			for(int i=0;i<dataList.size();i++) {
				dataList.get(i).setRWID(sourceRwids.get(i));
				dataList.get(i).setSYS_PARENTID(sourceParentids.get(i));
			}
			// keymap is keyed by original RWID and holds objects already given their new RWID. A
			// child whose parent came earlier in the list is linked to the parent's new ID and
			// path, for example parent P→p' at top and child C→c' give "p'_c'". A parent not yet
			// seen makes the child top level.
			for(CoreReport coreReport:dataList) {
				String rwid = coreReport.getRWID();
				String newrwid=UtilServiceImpl.getUUID();
				keymap.put(rwid, coreReport);
				String sysparentid=coreReport.getSYS_PARENTID();
				if(StringUtils.isNotBlank(sysparentid)) {
					String sysparents;
					if(keymap.containsKey(sysparentid)) {
						CoreReport temp = keymap.get(sysparentid);
						sysparents=temp.getSYS_PARENTS()+"_"+newrwid;
						sysparentid=temp.getRWID();
					}else {
						sysparentid="";
						sysparents=newrwid;
					}
					coreReport.setSYS_PARENTID(sysparentid);
					coreReport.setSYS_PARENTS(sysparents);
				}else {
					coreReport.setSYS_PARENTS(newrwid);
				}
				// SOURCEID keeps the original RWID so createReport can find this org's copy by the
				// original ID.
				coreReport.setSOURCEID(rwid);
				coreReport.setRWID(newrwid);
				coreReport.setORGID(desOrgid);
				coreReportMapper.insert(coreReport);
			}
		}
	}
}
