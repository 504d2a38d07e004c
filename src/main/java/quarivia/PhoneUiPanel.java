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

/**
 * Chat window with a history pane, a message edit, an editable receiver combo and a Send button.
 */
public class PhoneUiPanel extends JFrame
{
    XYLayout gridXYLayout = new XYLayout();
    JLabel targetLabel = new JLabel();
    JEditorPane chatText = new JEditorPane();
    JEditorPane messageEdit = new JEditorPane();
    JButton sendButton = new JButton();
    JComboBox receiverComboBox = new JComboBox();
    public QuariVia settings = null;
    public CallSession session=null;
    JScrollPane jScrollPane1 = new JScrollPane();
    JScrollPane jScrollPane2 = new JScrollPane();
    PhoneEngine2 owner=null;

    public PhoneUiPanel(PhoneEngine2 owner,QuariVia settings)
    {
	try
	{
	    this.owner=owner;
	    this.settings=settings;
	    buildLayout();
	    
	    this.owner.applyTheme(targetLabel);
	    this.owner.applyTheme(sendButton);
	    // Each color setting is applied only when non-empty, with the current color passed to
	    // parseColor as the fallback. These run after applyTheme, so they override the theme.
	    if(this.settings.color_background.length()>0) this.setBackground(this.owner.parseColor(this.settings.color_background,this.getBackground()));
	    if(this.settings.color_background.length()>0) this.getContentPane().setBackground(this.owner.parseColor(this.settings.color_background,this.getBackground()));
	    if(this.settings.color_label_background.length()>0) this.targetLabel.setBackground(this.owner.parseColor(this.settings.color_label_background,this.targetLabel.getBackground()));
	    if(this.settings.color_label_foreground.length()>0) this.targetLabel.setForeground(this.owner.parseColor(this.settings.color_label_foreground,this.targetLabel.getForeground()));
	    if(this.settings.color_edit_background.length()>0) 
	    {
		this.receiverComboBox.setBackground(this.owner.parseColor(this.settings.color_edit_background,this.receiverComboBox.getBackground()));
		this.chatText.setBackground(this.owner.parseColor(this.settings.color_edit_background,this.chatText.getBackground()));
		this.messageEdit.setBackground(this.owner.parseColor(this.settings.color_edit_background,this.messageEdit.getBackground()));
	    }
	    if(this.settings.color_edit_foreground.length()>0) 
	    {
		this.receiverComboBox.setForeground(this.owner.parseColor(this.settings.color_edit_foreground,this.receiverComboBox.getForeground()));
		this.chatText.setForeground(this.owner.parseColor(this.settings.color_edit_foreground,this.chatText.getForeground()));
		this.messageEdit.setForeground(this.owner.parseColor(this.settings.color_edit_foreground,this.messageEdit.getForeground()));
	    }
	    if(this.settings.color_buton_background.length()>0) this.sendButton.setBackground(this.owner.parseColor(this.settings.color_buton_background,this.sendButton.getBackground()));
	    if(this.settings.color_buton_foreground.length()>0) this.sendButton.setForeground(this.owner.parseColor(this.settings.color_buton_foreground,this.sendButton.getForeground()));
	    
	}
	catch(Throwable tw)
	{
	    // A failure is only logged; the window keeps whatever was set up before it.
	    this.owner.logException(1,"chatjbinit",tw);
	}
    }
    /**
     * Components sit at absolute positions in a fixed 369x227 area, which is why the frame is made
     * non-resizable.
     */
    private void buildLayout() throws Throwable
    {
	this.getContentPane().setLayout(gridXYLayout);
	targetLabel.setForeground(Color.darkGray);
	targetLabel.setText("Send to: ");
	sendButton.setToolTipText("Send message");
	sendButton.setSelectedIcon(null);
	sendButton.setText("Send");
	sendButton.addActionListener(new AActionForwarder(this));
	gridXYLayout.setWidth(369);
	gridXYLayout.setHeight(227);
	chatText.setBackground(new Color(249, 249, 255));
	chatText.setEditable(false);
	// Style 1 is Font.BOLD. With uiMode 9 the edit keeps its default font.
	if(owner.uiMode!=9) messageEdit.setFont(new Font("Tahoma", 1, 11));
	messageEdit.setToolTipText("");
	setResizable(false);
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
	    // Whitespace-only messages are ignored, but the text itself is sent untrimmed.
	    if(messageEdit.getText().trim().length()<1) return;
	    String sdest="";
	    // The combo is editable, so the item can be typed text. A null selection ends in the "No
	    // target found" error.
	    if(receiverComboBox.getSelectedItem()!=null) sdest=(String)receiverComboBox.getSelectedItem();
	    sdest=sdest.trim();
	    if(sdest.length()<1)
	    {
		owner.log(1,"ERROR,No target found");
		return;
	    }
	    PhoneThread phone=null;
	    // The session's thread takes priority, and the main thread is used when there is no
	    // session thread.
	    if(session!=null && session.phoneThread!=null) phone=session.phoneThread;
	    else if(settings!=null && settings.mainthread!=null) phone=settings.mainthread;
	    if(phone==null)
	    {
		owner.log(1,"ERROR,No phone instance found");
		return;
	    }
	    phone.sendMessage(1,session,-1,sdest,messageEdit.getText());
	    // The message is echoed with the local username once sendMessage returns, before the edit
	    // is cleared.
	    chatText.setText(chatText.getText()+settings.usr_username+": "+messageEdit.getText()+"\r\n");
	    messageEdit.setText("");
	    messageEdit.requestFocus();
	}
	catch(Throwable tw)
	{
	    owner.logException(1,"SendChat",tw);
	}
    }
    /**
     * Appends "from: msg", adding \r\n so the history and the message each end in a line break. An
     * empty msg adds "from: " with no line break, which the next append completes.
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
	    owner.logException(1,"SetIncomingMessageText",tw);
	}
    }
}
