/*
 * Base for events that carry a required SystemEventStatus; the constructor rejects null with a
 * RuntimeException, and subclasses put their handling in processEvent.
 */
package com.dradavo.content.util;

public abstract class SystemEvent {
	
	private SystemEventStatus systemStatus;
	
	public SystemEvent(SystemEventStatus status){
		if(status == null){
			throw new RuntimeException("A valid SystemEventStatus must be registered");
		}else{
			systemStatus = status;
		}
	}
	
	public SystemEventStatus getSystemStatus(){
		return systemStatus;
	}
	
	/**
	 * 子类实现该方法，方便触发事件后，进行相应的处理
	 */
	public abstract void processEvent();
}
