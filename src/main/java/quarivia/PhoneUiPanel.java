/*
 * Chat window that shows the conversation, takes a typed message and a target, and sends the
 * message through a phone thread. The constructor builds a fixed-position layout and then applies
 * the engine theme and any colour strings set on the phone; an empty string leaves that colour
 * unchanged. The send button's listener is a SendActionForwarder given this frame. onSend sends
 * the message and echoes it locally, and appendIncoming adds received lines to the same read-only
 * text pane.
 */
package quarivia;

import com.borland.jbcl.layout.XYLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

public class PhoneUiPanel extends JFrame
{
    XYLayout gridXYLayout = new XYLayout();
    JLabel targetLabel = new JLabel();
    JEditorPane chatText = new JEditorPane();
    JEditorPane messageEdit = new JEditorPane();
    JButton sendButton = new JButton();
    JComboBox receiverComboBox = new JComboBox();
    public QuariVia phone = null;
    public CallSession session=null;
    JScrollPane jScrollPane1 = new JScrollPane();
    JScrollPane jScrollPane2 = new JScrollPane();
    PhoneEngine2 engine=null;

    /**
     * Any failure in layout or colouring is logged and leaves the frame as far as it got. Each
     * parseColor call gets the component's current colour as its second argument.
     */
    public PhoneUiPanel(PhoneEngine2 engine,QuariVia phone)
    {
	try
	{
	    this.engine=engine;
	    this.phone=phone;
	    buildLayout();
	    
	    this.engine.applyTheme(targetLabel);
	    this.engine.applyTheme(sendButton);
	    if(this.phone.color_background.length()>0) this.setBackground(this.engine.parseColor(this.phone.color_background,this.getBackground()));
	    // The frame background is set, and so is the content pane's, since the content pane covers
	    // the frame's area.
	    if(this.phone.color_background.length()>0) this.getContentPane().setBackground(this.engine.parseColor(this.phone.color_background,this.getBackground()));
	    if(this.phone.color_label_background.length()>0) this.targetLabel.setBackground(this.engine.parseColor(this.phone.color_label_background,this.targetLabel.getBackground()));
	    if(this.phone.color_label_foreground.length()>0) this.targetLabel.setForeground(this.engine.parseColor(this.phone.color_label_foreground,this.targetLabel.getForeground()));
	    if(this.phone.color_edit_background.length()>0) 
	    {
		this.receiverComboBox.setBackground(this.engine.parseColor(this.phone.color_edit_background,this.receiverComboBox.getBackground()));
		this.chatText.setBackground(this.engine.parseColor(this.phone.color_edit_background,this.chatText.getBackground()));
		this.messageEdit.setBackground(this.engine.parseColor(this.phone.color_edit_background,this.messageEdit.getBackground()));
	    }
	    if(this.phone.color_edit_foreground.length()>0) 
	    {
		this.receiverComboBox.setForeground(this.engine.parseColor(this.phone.color_edit_foreground,this.receiverComboBox.getForeground()));
		this.chatText.setForeground(this.engine.parseColor(this.phone.color_edit_foreground,this.chatText.getForeground()));
		this.messageEdit.setForeground(this.engine.parseColor(this.phone.color_edit_foreground,this.messageEdit.getForeground()));
	    }
	    if(this.phone.color_buton_background.length()>0) this.sendButton.setBackground(this.engine.parseColor(this.phone.color_buton_background,this.sendButton.getBackground()));
	    if(this.phone.color_buton_foreground.length()>0) this.sendButton.setForeground(this.engine.parseColor(this.phone.color_buton_foreground,this.sendButton.getForeground()));
	    
	}
	catch(Throwable tw)
	{
	    this.engine.logException(1,"chatjbinit",tw);
	}
    }
    /**
     * Every component is placed at absolute XYLayout coordinates, so moving or resizing one means
     * editing its constraints by hand.
     */
    private void buildLayout() throws Throwable
    {
	this.getContentPane().setLayout(gridXYLayout);
	targetLabel.setForeground(Color.darkGray);
	targetLabel.setText("Send to: ");
	sendButton.setToolTipText("Send message");
	sendButton.setSelectedIcon(null);
	sendButton.setText("Send");
	sendButton.addActionListener(new SendActionForwarder(this));
	// The 369 by 227 size matches the placements below, and setResizable(false) keeps the window
	// at that size.
	gridXYLayout.setWidth(369);
	gridXYLayout.setHeight(227);
	chatText.setBackground(new Color(249, 249, 255));
	chatText.setEditable(false);
	// With uiMode 9 the edit keeps its default font.
	if(engine.uiMode!=9) messageEdit.setFont(new Font("Tahoma", Font.BOLD, 11));
	messageEdit.setToolTipText("");
	setResizable(false);
	// The receiver box is editable, so the target can be typed rather than picked from a list.
	receiverComboBox.setEditable(true);
	jScrollPane2.getViewport().add(messageEdit);
	jScrollPane1.getViewport().add(chatText);
	this.getContentPane().add(targetLabel,   new com.borland.jbcl.layout.XYConstraints(5, 153, 71, -1));
	this.getContentPane().add(receiverComboBox,    new com.borland.jbcl.layout.XYConstraints(76, 150, 169, -1));
	this.getContentPane().add(jScrollPane1,     new com.borland.jbcl.layout.XYConstraints(6, 7, 357, 139));
	this.getContentPane().add(sendButton,        new com.borland.jbcl.layout.XYConstraints(293, 174, 70, 46));
	this.getContentPane().add(jScrollPane2,      new com.borland.jbcl.layout.XYConstraints(2, 175, 291, 46));
    }
    public void onSend(ActionEvent e)
    {
	try
	{
	    // A message that is empty or only whitespace is ignored silently.
	    if(messageEdit.getText().trim().length()<1) return;
	    String sdest="";
	    // The selected item is cast to String; any exception here is caught and logged below.
	    if(receiverComboBox.getSelectedItem()!=null) sdest=(String)receiverComboBox.getSelectedItem();
	    sdest=sdest.trim();
	    if(sdest.length()<1)
	    {
		engine.log(1,"ERROR,No target found");
		return;
	    }
	    // The session's own thread is preferred, and the phone's main thread is the fallback. In
	    // that case session is passed on as it stands, possibly null.
	    PhoneThread thread=null;
	    if(session!=null && session.phoneThread!=null) thread=session.phoneThread;
	    else if(phone!=null && phone.mainthread!=null) thread=phone.mainthread;
	    if(thread==null)
	    {
		engine.log(1,"ERROR,No phone instance found");
		return;
	    }
	    thread.sendMessage(PhoneThread.CMD_CHAT,session,-1,sdest,messageEdit.getText());
	    // The local echo uses the untrimmed text and the phone's username, and ends with CRLF.
	    chatText.setText(chatText.getText()+phone.usr_username+": "+messageEdit.getText()+"\r\n");
	    messageEdit.setText("");
	    messageEdit.requestFocus();
	}
	catch(Throwable tw)
	{
	    engine.logException(1,"SendChat",tw);
	}
    }
    /**
     * Incoming lines are separated with CRLF. For example, a pane ending "a: hi\r\n" gets no extra
     * break, and a message "yo" from b becomes "b: yo\r\n".
     */
    public void appendIncoming(String from,String msg)
    {
	try
	{
	    String dest=chatText.getText();
	    if(dest.length()>0 && dest.charAt(dest.length()-1)!='\n') dest+="\r\n";
	    if(msg.length()>0 && msg.charAt(msg.length()-1)!='\n') msg+="\r\n";
	    chatText.setText(dest+from+": "+msg);
	}
	catch(Throwable tw)
	{
	    engine.logException(1,"SetIncomingMessageText",tw);
	}
    }
}
