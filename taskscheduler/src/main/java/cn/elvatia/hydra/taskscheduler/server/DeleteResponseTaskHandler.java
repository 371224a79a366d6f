/*
 * Stops a response task identified by the ticket id in a JSON request body. The body is read as
 * UTF-8, parsed into a RawResponseTask and wrapped in a ResponseTask. TaskManager's in-memory maps
 * are searched first; on a match the task's state is set to 0 and the request, now carrying the
 * matched id, is sent with code 4. Otherwise the hydra_task table is queried for that ticket in
 * state 1 and the same send is made. The reply is 200 with text, or 500 with no body on a database
 * error.
 */
package cn.elvatia.hydra.taskscheduler.server;

import cn.elvatia.hydra.conf.HydraConst;
import cn.elvatia.hydra.conf.SystemConfig;
import cn.elvatia.hydra.dbconn.DBconn;
import cn.elvatia.hydra.taskscheduler.TaskManager;
import cn.elvatia.hydra.taskscheduler.client.ForensicTaskSender;
import cn.elvatia.hydra.taskscheduler.task.RawResponseTask;
import cn.elvatia.hydra.taskscheduler.task.ResponseTask;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Formatter;

class DeleteResponseTaskHandler implements HttpHandler {
    /**
     * Both fields are overwritten at the start of every handle call, so they are shared by all
     * requests this handler instance serves.
     */
    private SystemConfig systemConfig = null;
    private ForensicTaskSender taskSender = null;
    
    @Override
    public void handle(HttpExchange httpExchange) throws IOException{        
        // The configuration file is read from the working directory on every request.
        systemConfig = new SystemConfig("./forensicTask.properties");
        taskSender = new ForensicTaskSender(systemConfig);
        HydraConst.monsterlogger.Write("Here I delete a response task!");
        InputStream requestBody = httpExchange.getRequestBody();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(requestBody, "UTF-8"));
        String line;
        StringBuilder sb = new StringBuilder();
        while ((line = bufferedReader.readLine()) != null) {
            // readLine drops line terminators, so '\n' is put back; the extra trailing newline
            // does not change how the JSON parses.
            sb.append(line).append('\n');
        }
        bufferedReader.close();
        
        // 从json字符串，解析出取证任务
        Gson gson = new Gson();
        ResponseTask task = new ResponseTask(gson.fromJson(sb.toString(), RawResponseTask.class));
        HydraConst.monsterlogger.Write("delete response task:" + sb.toString());
        boolean found = false;
        // Only the first entry with a matching ticket is stopped, because of the break. The same
        // key is used to look up AllTasks, so both maps are expected to hold that id.
        for(Long id : TaskManager.Forensicsmap.keySet()){
            
                if(TaskManager.Forensicsmap.get(id).getTicketid()!=task.getTicketid())
                    continue;
                found = true;
                TaskManager.AllTasks.get(id).setState(0);
                task.setTaskId(id);
                taskSender.send(new Gson().toJson(task), 4);
                HydraConst.monsterlogger.Write("ResponsTask " + id + " is stoped");
                break;

        }
        if(!found){
        	Connection conn = DBconn.createConnection();
        	Statement stmt;
			try {
				stmt = conn.createStatement();
				Formatter queryFormatter = new Formatter();
                // If several rows match, only the first row returned is used.
                queryFormatter.format("select task_id from hydra_task where ticket_id = %d and state = %d;", 
                		task.getTicketid(), 1);
                String sql = queryFormatter.toString();
                ResultSet rs = stmt.executeQuery(sql);
                queryFormatter.close();
                if(rs.next()){
                	Long taskId = rs.getLong("task_id");
                	task.setTaskId(taskId);
                    taskSender.send(new Gson().toJson(task), 4);
                    HydraConst.monsterlogger.Write("ResponsTask " + taskId + " is stoped");
                }
                else{
                	HydraConst.monsterlogger.Write("没有该任务，无法停止！");
                }
                stmt.close();
			} catch (SQLException e) {

				e.printStackTrace();
				// Nothing is known to be stopped, so no success is reported.
				httpExchange.sendResponseHeaders(500, -1);
				httpExchange.close();
				return;
			}
        	
        }
        // The reply is 200 with this text, even when no task was found.
        String response = "取证任务_" + task.getTicketid() + "删除成功";
        // the body contains multi-byte characters, so the length must be counted in bytes
        byte[] responseBytes = response.getBytes();
        httpExchange.sendResponseHeaders(200, responseBytes.length);
        OutputStream responseBody = httpExchange.getResponseBody();
        responseBody.write(responseBytes);
        responseBody.close();
    }
}
