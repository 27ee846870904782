/*
 * Holds an AppSummaryObject, a ZhuoenTask and task display fields; type starts at -1.
 */
package com.bravevel.libaozhushou.bean;

import aga.fdf.grd.os.df.AppSummaryObject;

import com.cytenor.ZhuoenTask;

public class DeepTask {
	public AppSummaryObject appSummaryObject;
	public ZhuoenTask zhuoenTask;
	public int type = -1,id;
	public String name,number,icon,data_diff,text,task_type,task_id,packageName;
}
