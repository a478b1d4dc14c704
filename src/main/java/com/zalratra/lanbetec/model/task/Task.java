package com.zalratra.lanbetec.model.task;

import com.zalratra.lanbetec.model.Alarm;
import com.zalratra.lanbetec.model.Alert;
import com.zalratra.lanbetec.model.Category;
import com.zalratra.lanbetec.model.Priority;
import com.zalratra.lanbetec.model.Type;

import java.util.Date;

/**
 * A row of the tasks table. A new task has no row (_id -1), no dates and the plain defaults, so
 * that a task built by the sync passes DatabaseHelper's validation.
 */
public class Task {

	// -1 until the task has a stored row id; validateTask treats a negative id as unsaved.
	public long _id = -1;
	public String title;
	public int serverID;
	public String googleID;
	public Date syncDate;
	public boolean deleted;
	public Date startDate;
	public Date dueDate;
	public String notes;
	public boolean completed;
	public Category category = Category.NONE;
	public Priority priority = Priority.NORMAL;
	public Alarm alarm = Alarm.NONE;
	public Alert alert = Alert.NONE;
	public Type type = Type.DAY_TIMER;
	public String uuid;

	public Task() {
	}

	public long get_id() {
		return _id;
	}

	public String getTitle() {
		return title;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getDueDate() {
		return dueDate;
	}

	public String getNotes() {
		return notes;
	}

	public Category getCategory() {
		return category;
	}

	public Priority getPriority() {
		return priority;
	}

	public Alert getAlert() {
		return alert;
	}
}
