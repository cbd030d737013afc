/*
 * Finishes a processed task and publishes its result. For step 255 or 238 it first removes the
 * task's cached record from the repository and from SiteInfo.tasks. It then serializes the task's
 * DirectiveTransModel to JSON with formatterJson, which turns string data items into nested
 * objects. The JSON is sent, keyed by device serial number, to the task-response producer when a
 * response is needed and to the data-out producer when the result is true.
 */
package com.tordelin.core.event.handlers;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tordelin.core.SiteInfo;
import com.tordelin.core.event.EventProcess;
import com.tordelin.core.event.EventSource;
import com.tordelin.core.kafka.DataOutProd;
import com.tordelin.core.kafka.TaskRespProd;
import com.tordelin.core.redis.TaskInfoRepository;
import com.tordelin.model.task.DirectiveTransModel;
import com.tordelin.model.task.internal.ProcessTask;
import com.tordelin.model.task.internal.TaskInfo;
import com.tordelin.utils.SpringContextUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 任务回复处理链
 *
 */
public class TaskRespHandler extends EventProcess
{
	private static final Logger log = LoggerFactory.getLogger(TaskRespHandler.class);
	
	@Autowired
	private TaskRespProd		taskRespProd;
	@Autowired
	private DataOutProd dataOutProd;
	@Autowired
	private TaskInfoRepository taskInfoRepository;
	
	private static final String BusinessObjectList = "businessObjectList";
	private static final String DataItemList = "dataItemList";
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tordelin.core.event.EventProcess#work(com.tordelin.core.event.EventSource)
	 */
	@Override
	public void work(EventSource es)
	{
		ProcessTask task = es.getEventData(ProcessTask.class);
		TaskInfo taskInfo = task.getTaskInfo();
		if (task.getStep() == 255 || task.getStep() == 238)
		{
			// 到这里的任务说明就可以出了
			try
			{
				log.debug("[核心]终端[{}]的任务[{}]处理结束,即将删除缓存任务", taskInfo.getDevSn(), taskInfo.getNId());
				// The repository is fetched by bean name before use and the result is stored back
				// into the field; both producers below are handled the same way.
				taskInfoRepository = (TaskInfoRepository) SpringContextUtil.getBean("taskInfoRepository", taskInfoRepository);
				// When no cached record exists, work returns here and neither producer is called,
				// though the finally block still removes the in-memory entry.
				if(!taskInfoRepository.existsById(taskInfo.getNId())) {
					return ;
				}
				taskInfoRepository.deleteById(taskInfo.getNId());
			}
			catch (Exception e)
			{
				// A failed lookup or delete is only logged, and execution goes on to the sends
				// below.
				log.error("[核心]终端[{}]的任务[{}]处理结束,删除缓存任务失败,失败原因:[{}]", taskInfo.getDevSn(), taskInfo.getNId(), e.getMessage());
			} finally {
				SiteInfo.tasks.remove(taskInfo.getNId());		 
			}
		}
		
		DirectiveTransModel model = taskInfo.getTransModel();
		String retStr = formatterJson(model);
		if (model.getNeedResponse())
		{
			log.debug("[核心]终端[{}]的任务[{}]处理结束,即将通知任务总线,内容为[{}]", taskInfo.getDevSn(), taskInfo.getNId(), retStr);
			taskRespProd = (TaskRespProd) SpringContextUtil.getBean("taskRespProd", taskRespProd);
			taskRespProd.send(taskInfo.getDevSn(), retStr);
		}
		else
		{
			log.debug("[核心]终端[{}]的任务[{}]处理结束,无需通知任务总线", taskInfo.getDevSn(), taskInfo.getNId());
		}
		// Checked independently of needResponse, so a successful task can go to both topics, to
		// either one, or to neither.
		if (model.getResult()) {
			log.debug("[核心]终端[{}]的任务[{}]处理成功,即将通知数据总线,内容为[{}]", taskInfo.getDevSn(), taskInfo.getNId(), retStr);
			dataOutProd = (DataOutProd) SpringContextUtil.getBean("dataOutProd", dataOutProd);
			dataOutProd.send(taskInfo.getDevSn(), retStr);
		}
	}
	
	/**
	 * Round-trips the model through fastjson, then rewrites each business object's dataItemList in
	 * place. Every item is turned into text and reparsed, so the string {"v":1} becomes the object
	 * {"v":1}. An item that is already an object reparses to an equal one.
	 */
	private String formatterJson(DirectiveTransModel model) {
		JSONObject originalObj = JSONObject.parseObject(JSON.toJSONString(model));
		
		JSONArray upperArray = originalObj.getJSONArray(BusinessObjectList);
		for(Object object : upperArray.toArray()) {
			JSONObject busiObject = (JSONObject) object;
			
			JSONArray oldJsonArray = busiObject.getJSONArray(DataItemList);
			JSONArray newJsonArray = new JSONArray();
			for(Object dataItem : oldJsonArray.toArray()) {
				String text = dataItem.toString();				
				JSONObject newJsonObject = JSONObject.parseObject(text);
				newJsonArray.add(newJsonObject);	
			}
			// Clearing and refilling the same array keeps it attached to busiObject, so the change
			// shows up in originalObj.
			oldJsonArray.clear();
			oldJsonArray.addAll(newJsonArray);
		}
		
		// The data items are nested objects now, so the document is written as it is: its escapes
		// belong to string values.
		return originalObj.toString();
	}
	
}
