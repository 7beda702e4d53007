package com.alderix.behavior;

//ILEDContext.java is the interface for Every mobile context,this interface is top-level ones.
//ILEDContext.java是为每个不同的设备所作的接口,这一层的接口式最外层的
public interface ILEDContext {
	
}
