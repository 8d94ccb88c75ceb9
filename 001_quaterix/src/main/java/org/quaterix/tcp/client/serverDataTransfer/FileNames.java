/*
 * Names the task, data and result file kinds, passed on through toString.
 */
package org.quaterix.tcp.client.serverDataTransfer;

public enum FileNames {
    upd_agent_task_data,
    upd_kkt_task_data ,
    update_kkt,
    update_agent,
    // result
    upd_agent_task_result,
    upd_kkt_task_result
}
