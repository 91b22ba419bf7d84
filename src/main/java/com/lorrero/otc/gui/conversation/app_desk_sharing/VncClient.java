/*
 * Declares the launch, destroy and disconnect calls an implementing client provides.
 */
package com.lorrero.otc.gui.conversation.app_desk_sharing;

public interface VncClient {

	
	void launch();

	void destroy();
	
	void disconnect();	

}
