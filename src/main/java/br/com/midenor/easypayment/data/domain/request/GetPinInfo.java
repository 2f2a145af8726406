/*
 * Extends the key settings with a card number, its length and display lines for PIN entry. Text
 * fields are padded with spaces to fixed widths.
 */
package br.com.midenor.easypayment.data.domain.request;

public class GetPinInfo extends GetDataCardInfo {
	
	private String pan;
	private int lengthPan;
	private String messageToDisplay[];

	public int getLengthPan() {
		return lengthPan;
	}

	private void setLengthPan(int lengthPan) {
		this.lengthPan = lengthPan;
	}

	public String getPan() {
		return pan;
	}

	public void setPan(String pan) {
		this.pan = paddingLeftZero(pan, 13);
		this.pan = paddingRight(pan, 19);
		// lengthPan keeps the length of the argument before padding, so a 16-digit number records
		// 16.
		setLengthPan(Integer.parseInt(paddingLeftZero(String.valueOf(pan.length()), 2)));
	}

	public String getMessageToDisplay() {
		String display = "";
		
		for(int i = 0; i < messageToDisplay.length; i++) {
			display += messageToDisplay[i];
		}
		
		return display;
	}

	/**
	 * Upper-cases each line and right-pads it to 16 characters in place, which changes the
	 * caller's array if one is passed. getMessageToDisplay later joins the lines, so two lines
	 * give 32 characters.
	 */
	public void setMessageToDisplay(String ...message) {	
		
		for(int i = 0; i < message.length; i++) {
			message[i] = message[i].toUpperCase();
			message[i] = paddingRight(message[i], 16);
		}
		
		this.messageToDisplay = message;
	}
	
	public String paddingLeftZero(String s, int n) {		
	    return String.format("%" + n + "s", s).replace(' ', '0');
	}
	
	public String paddingRight(String s, int n) {
	    return String.format("%1$-" + n + "s", s);
	}
}
