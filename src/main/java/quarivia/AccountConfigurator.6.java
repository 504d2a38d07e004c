package quarivia;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.Timer;

public class AccountConfigurator {

  quarivia phone = null;
  PhoneEngine2 settings = null;

  /**
   * Applies saved settings to the phone window at startup. Each step has its own catch, so one
   * failing step does not stop the later ones.
   */
  private void applyStartupState() {
    String secretkey;

    // password/key
    try {
      PhoneEngine2.wphoneAppUrl = settings.readSetting("wphoneappurl", PhoneEngine2.wphoneAppUrl);
      settings.realm = settings.readSetting("realm", settings.realm);
      settings.md5Auth = settings.readSettingRaw("md5");
      // The literal "MD5AUTH" counts as no MD5 value, so the plain-password branch runs.
      if (settings.md5Auth.equalsIgnoreCase("MD5AUTH"))
        settings.md5Auth = "";
      settings.quariviaToJs = settings.readSetting("webphonetojs", "webphonetojs");

      if (settings.md5Auth.length() > 0) {
        phone.SetFieldPwd(""); // clear password
      } else {
        secretkey = settings.defaultPassword;
        secretkey = settings.readSetting("password", secretkey);
        // Each read gets the previous result as its default, so the order sets which key takes
        // precedence. If anything in this block throws, the password field keeps the value it had
        // before that point.
        secretkey = settings.readSetting("f83bgg63sp", secretkey).trim();

        // placeholder credentials mean no password
        if (secretkey != null && secretkey.equals("PASSWORD") && settings.readSettingRaw("username").equals("USERNAME"))
          secretkey = "";
        if (secretkey != null)
          secretkey = secretkey.trim();
        if (settings.passwordEncoding > 0)
          secretkey = settings.decodePassword(false, secretkey);

        // If the result is empty, the value already in the field is kept.
        if (secretkey == null || secretkey.length() < 1)
          secretkey = phone.GetFieldPwd(); // fall back to the current field value
        phone.SetFieldPwd(secretkey);
      }
    }
    catch (Throwable e) {}

    // callto
    try {
      // Mode 1 is turned into 2 or 3 here. The audio device section below only checks for 0 and 3,
      // so this must run first.
      if (settings.audioDeviceMode == 1) {
        if (settings.advancedMode)
          settings.audioDeviceMode = 2;
        else
          settings.audioDeviceMode = 3;
      }
      String defaultto = phone.GetFieldCallto();
      if (settings.defaultCallto.length() > 0)
        defaultto = settings.defaultCallto;
      defaultto = settings.readSetting("callto", defaultto);
      defaultto = settings.readSetting("destination", defaultto);
      defaultto = settings.readSetting("to", defaultto);
      defaultto = settings.readSetting("nwn7a3plgt", defaultto);
      // Any non-empty result sets this flag, even when the value only came from the current field.
      if (defaultto.length() > 0)
        phone.hascalltosetting = true;
      phone.SetFieldCallto(defaultto, true);
    }
    catch (Throwable e) {}

    // phone button availability
    try {
      if (settings.callDisabled) {
        phone.button2.setEnabled(false);
        phone.jButton15.setEnabled(false);
        phone.jButton13.setEnabled(false);
      }

      //compact
      if (phone.iscompact) {
        phone.jButton14.setVisible(true);
        phone.jButton15.setVisible(true);

        phone.label4.setVisible(false);
        phone.field_server.setVisible(false);
        phone.label1.setVisible(false);
        phone.field_password.setVisible(false);

        phone.jCheckBox1.setSelected(false);
        phone.label2.setVisible(false);
        phone.field_username.setVisible(false);
        phone.label1.setVisible(false);
        phone.field_password.setVisible(false);
        phone.jLabel4.setVisible(false);
        phone.jLabel1.setVisible(false);
        phone.field_displayname.setVisible(false);
        phone.field_authusername.setVisible(false);
      } else {
        // normal phone
        phone.jButton14.setVisible(false);
        phone.jButton15.setVisible(false);

        phone.label4.setVisible(true);
        phone.field_server.setVisible(true);
        phone.label1.setVisible(true);
        phone.field_password.setVisible(true);

        phone.jCheckBox1.setSelected(true);
        phone.label2.setVisible(true);
        phone.field_username.setVisible(true);
        phone.label1.setVisible(true);
        phone.field_password.setVisible(true);
      }

      if (!settings.advancedMode)
      {
        phone.jButton20.setVisible(false);
        phone.jButton21.setVisible(false);
        phone.jButton22.setVisible(false);
        phone.jButton24.setVisible(false);
      }
      else {
        // Buttons 20, 21, 22 and 24 are shown one per line. For example, lineCount 2 shows 20 and
        // 21. With 4 or more, all four stay visible.
        if (settings.lineCount < 1) {
          phone.jButton20.setVisible(false);
          phone.jButton21.setVisible(false);
          phone.jButton22.setVisible(false);
          phone.jButton24.setVisible(false);
        }
        else if (settings.lineCount < 2) {
          phone.jButton21.setVisible(false);
          phone.jButton22.setVisible(false);
          phone.jButton24.setVisible(false);
        }
        else if (settings.lineCount < 3) {
          phone.jButton22.setVisible(false);
          phone.jButton24.setVisible(false);
        }
        else if (settings.lineCount < 4)
          phone.jButton24.setVisible(false);
      }
    }
    catch (Throwable e) {}

    // hide server field
    if (PhoneEngine2.hideServerField) {
      try {
        phone.label4.setVisible(false);
        phone.field_server.setVisible(false);
      }
      catch (Throwable e) {}
    }

    // hide username/password
    if (settings.hideCredentials) {
      try {
        phone.field_username.setVisible(false);
        phone.field_password.setVisible(false);
        phone.field_server.setVisible(false);
        phone.jCheckBox1.setVisible(false);
        phone.label2.setVisible(false);
        phone.label1.setVisible(false);
      }
      catch (Throwable e) {}
    }

    // hide disabled buttons
    try {
      if (!settings.button1Enabled)
        phone.button1.setVisible(false);
      if (!settings.button25Enabled)
        phone.jButton25.setVisible(false);
      if (!settings.button18Enabled)
        phone.jButton18.setVisible(false);
      if (!settings.button19Enabled)
        phone.jButton19.setVisible(false);
      if (!settings.button23Enabled)
        phone.jButton23.setVisible(false);
      if (settings.button17Mode == 0)
        phone.jButton17.setVisible(false);
    }
    catch (Throwable e) {}

    // speaker/sound device separated
    try {
      if (settings.audioDeviceMode == 0) {
        phone.jSlider1.setVisible(false);
        phone.jSlider2.setVisible(false);
        phone.jLabel2.setVisible(false);
        phone.jLabel3.setVisible(false);
        phone.jSlider3.setVisible(false);
        phone.jSlider4.setVisible(false);
        phone.jButton26.setVisible(false);
        phone.jButton27.setVisible(false);
      }
      else if (settings.audioDeviceMode == 3) {
        phone.jSlider1.setVisible(false);
        phone.jSlider2.setVisible(false);
        phone.jLabel2.setVisible(false);
        phone.jLabel3.setVisible(false);

        // speaker/microphone icon
        if (settings.graphicsLevel >= 2 && PhoneEngine2.hasGui) {
          try {
            ClassLoader cl = phone.getClass().getClassLoader();
            URL url1 = cl.getResource("quarivia/speaker.jpg");
            URL url2 = cl.getResource("quarivia/micro.jpg");

            ImageIcon imageicon = new ImageIcon(url1);
            phone.jButton26.setIcon(imageicon);
            imageicon = new ImageIcon(url2);
            phone.jButton27.setIcon(imageicon);
          }
          catch (Throwable e3) {
            settings.logError(4,"phone.icons",e3);
            phone.jButton26.setVisible(false);
            phone.jButton27.setVisible(false);
          }
        }

      }
      else
      {
        // we use sep speaker/mic device
        //hide volume slider
        phone.jSlider3.setVisible(false);
        phone.jSlider4.setVisible(false);
        phone.jButton26.setVisible(false);
        phone.jButton27.setVisible(false);
      }

      // audio configuration
      if (PhoneEngine2.audioConfig != -1 && PhoneEngine2.audioConfig <= 4) {
        phone.jButton15.setVisible(false);
        phone.jButton13.setVisible(false);
      }
      else if (PhoneEngine2.audioConfig == 4 || PhoneEngine2.audioConfig == 5) {
        phone.jButton13.setText("SMS");
      }
      // This runs after the compact layout, so a low feature level hides jButton14 even in compact
      // mode.
      if (settings.featureLevel < 2) {
        phone.jButton14.setVisible(false);
        phone.button2.setVisible(false);
      }

      // logo
      if ( settings.showLogo && PhoneEngine2.hasGui) {
        try {
          URL logourl1 = phone.getClass().getClassLoader().getResource("quarivia/logo.jpg");
          ImageIcon logoimageicon = new ImageIcon(logourl1);
          phone.jButton28.setIcon(logoimageicon);
          phone.jButton28.setVisible(true);
      }
      catch (Throwable e3) {
          settings.logError(4, "phone.logo", e3);
          phone.jButton28.setVisible(false);
      }
      }
      else
        phone.jButton28.setVisible(false);
    }
    catch (Throwable e) {}

    // set volume
    try {
      // The current slider position is passed as the fallback for each stored volume.
      phone.jSlider1.setValue(settings.loadVolume(true, phone.jSlider1.getValue()));
      phone.jSlider2.setValue(settings.loadVolume(false, phone.jSlider2.getValue()));
      phone.jSlider3.setValue(settings.loadVolume(true, phone.jSlider3.getValue()));
      phone.jSlider4.setValue(settings.loadVolume(false, phone.jSlider4.getValue()));
    }
    catch (Throwable e) {
      settings.logError(2,"phone.setvol",e);
    }


    // This step has no catch of its own, so a failure here ends the method before the later steps.
    if (!PhoneEngine2.showLogArea) {
      //hide logarea buttons
      phone.jTextArea1.setVisible(false);
      phone.button5.setVisible(false);
      phone.button3.setVisible(false);
      phone.button4.setVisible(false);
      phone.jTextArea1.setVisible(false);
      phone.jScrollPane1.setVisible(false);
    }

    try {
      // show prefilled fields/template
      if (PhoneEngine2.presetServer.length() > 0 && ((!settings.allowServerOverride) || (phone.GetFieldServer().length() < 1))) {
        phone.SetFieldServer(PhoneEngine2.presetServer, true);
        phone.field_server.setEnabled(false);
      }
      if (PhoneEngine2.presetUsername.length() > 0) {
        phone.SetFieldAuthusername(PhoneEngine2.presetUsername);
        phone.field_authusername.setEnabled(false);
        phone.SetFieldUsername(PhoneEngine2.presetUsername);
        phone.field_username.setEnabled(false);
      }
      if (PhoneEngine2.presetPassword.length() > 0) {
        phone.SetFieldPwd(PhoneEngine2.presetPassword);
        phone.field_password.setEnabled(false);
      }
      if (PhoneEngine2.presetCallto.length() > 0) {
        phone.SetFieldCallto(PhoneEngine2.presetCallto,true);
      }
      // This runs after the presets, so the default only fills a server field that is still empty.
      if (PhoneEngine2.defaultServer.length() > 0 && phone.GetFieldServer().length() < 1) {
        phone.SetFieldServer(PhoneEngine2.defaultServer,true);
      }
    }
    catch (Throwable e) {}

    // show debug window
    if (settings.logLevel > 2 && PhoneEngine2.showLogWindow && phone.logframe != null) {
      try {
        phone.logframe.setVisible(true);
      }
      catch (Throwable e) {}
    }


    // finish initialization
    try {
      // runtimerdone goes to 1 before the first tick and to 2 once the timer is started.
      phone.runtimerdone = 1;
        // run a tick directly when the tick thread is not running
        if (!phone.wpthreadrunning) {
          phone.QuariviaTick();
        }
      ActionListener actionListener2 = new TickListener(phone);
      // The Swing timer repeats by default, so TickListener runs about every 100 ms.
      new javax.swing.Timer(100, actionListener2).start();
      phone.runtimerdone = 2;
      // translate to foreign language
      if (PhoneEngine2.hasGui) {
        // Translation runs last, after the button texts and visibility are set.
        phone.TranslateGUI();
      }
    }
    catch (Throwable e) {}

    try {
      phone.PutToDebugLog(3, "EVENT," + PhoneEngine2.appName + " init finished2");
      // everything is finished
      phone.modulestatus = 2;
    }
    catch (Throwable e) {
      settings.logError(2, "phone.autoactions", e);
    }

  }

}
