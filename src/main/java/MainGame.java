/*
 * Runs a MIDP game's main loop on its own thread. Each 75 ms frame calls tick, which dispatches on
 * the static state to the start-up, splash, branding pages, menu flow or race, then asks the
 * Screen base to repaint so paint draws the same state. Menus are built by openScreen from text
 * ids. A chosen row goes through mapAction to either another screen id or a negative action code
 * that performAction runs. Static fields share the state, key bitmasks, texts, fonts, clip stack
 * and resource pack between the game thread, paint and the key callbacks, and three slots of one
 * record store keep sound, settings and replay data.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Both the canvas (through Screen) and the game thread, reachable through the static instance
 * field; nearly all state is static so the static helpers can reach it without a reference.
 */
public final class MainGame extends Screen implements Runnable, CommandListener
{
   /**
    * Fills the static midlet, instance and display fields and makes itself the current displayable
    * before starting the thread, because run and the static helpers read those fields from the
    * first frame.
    */
   public MainGame( GameMidlet midlet )
   {
      new StringBuffer().append( "http://" ).append( this.gameId ).append( ".scores.example/connectx/in" ).toString();

      MainGame.midlet = midlet;
      MainGame.instance = this;
      MainGame.display = Display.getDisplay( midlet );
      MainGame.display.setCurrent( this );

      new Thread( this ).start();
   }

   public final void run()
   {
      MainGame.running = true;
      MainGame.state = STATE_LOGO;

      // The loop ends once stopRunning clears running; an exception inside a frame is printed and
      // the loop carries on with the next frame.
      while ( MainGame.running )
      {
         long frameStart = System.currentTimeMillis();

         try
         {
            // A pause request is handled at the start of a frame on the game thread, so the state
            // switch in checkPause happens between ticks rather than inside one.
            if ( MainGame.paused )
            {
               checkPause();
            }

            // While suspended a frame does neither tick nor paint but still sleeps to pace the
            // loop.
            if ( !MainGame.suspended )
            {
               tick();

               if ( !MainGame.blocked )
               {
                  repaintCanvas();
               }
            }

            long elapsed;
            // Sleeps only for what is left of RUN_DELAY: a frame that took 30 ms sleeps 45 ms, and
            // one that took 80 ms does not sleep. While blocked no sleep is taken.
            if ( !MainGame.blocked && (elapsed = System.currentTimeMillis() - frameStart) < RUN_DELAY )
            {
               Thread.sleep( RUN_DELAY - elapsed );
            }
         }
         catch ( Exception ex )
         {
            ex.printStackTrace();
         }
      }
      // After the loop, event 1 is sent before the MIDlet is destroyed and reports itself
      // destroyed.
      sendEvent( 1 );
      midlet.destroyApp( true );
      midlet.notifyDestroyed();
   }

   /**
    * Advances the game one step. While the loading overlay is up it only counts frames, and once a
    * load is pending it lets any key dismiss the overlay. Otherwise it checks the resume timer and
    * runs the handler for the current state. frameCount grows on every tick and drives the
    * blinking prompts.
    */
   private void tick()
   {
      if ( MainGame.loading )
      {
         // Clearing blocked lets run repaint the loading screen again.
         MainGame.blocked = false;
         // The overlay stays until a load has finished (pendingLoad) and a key is pressed;
         // consumeAnyKey also clears the latched presses, so that press does not reach the next
         // state.
         if ( !MainGame.pendingLoad || !consumeAnyKey() )
         {
            ++MainGame.frameCount;
            return;
         }
         hideLoading();
         MainGame.pendingLoad = false;
      }

      // debugTrace records where tick was, so the catch below can put it in the on-screen log.
      MainGame.debugTrace = new StringBuffer().append( "tick Start state=" ).append( MainGame.state ).toString();

      try
      {
         // A timerDeadline at or below zero means no timer. Once the clock passes a positive
         // deadline outside the loading and message states, timedOut is set and the deadline is
         // disarmed, so it fires once.
         if ( MainGame.timerDeadline > 0L &&
                 MainGame.state != STATE_LOADING &&
                 MainGame.state != STATE_MESSAGE &&
                 System.currentTimeMillis() - MainGame.timerDeadline >= 0L )
         {
            this.timedOut = true;
            MainGame.timerDeadline = -1L;
         }

         // sendEvent(2) is retried on each later tick while it returns 0; a nonzero result clears
         // timedOut.
         if ( this.timedOut && MainGame.state != STATE_LOADING && MainGame.state != STATE_MESSAGE )
         {
            this.timedOut = sendEvent( 2 ) == 0;
         }

         switch ( MainGame.state )
         {
            // STATE_LOGO runs the whole start-up in one tick and leaves this state through
            // resetInput, which opens screen 33 and sets STATE_FLOW.
            case STATE_LOGO:
               initResources();
               break;
            case STATE_SPLASH:
               finishSplash();
               break;
            case STATE_MESSAGE:
               // Any key leaves the message screen for the state that checkPause saved. Setting
               // the deadline to now makes the next tick set timedOut and send event 2.
               if ( consumeAnyKey() )
               {
                  MainGame.state = MainGame.resumeState;
                  MainGame.timerDeadline = System.currentTimeMillis();
               }
               break;
            case STATE_BRANDING:
               advanceBrand( false );
               break;
            case STATE_FLOW:
               tickUi();
               break;
            // In STATE_RELOAD only key bit 128 leaves, returning to afterCaptureState. A return to
            // the menu flow also steps the menu back one level.
            case STATE_RELOAD:
               if ( consumeKeyPress( 128 ) )
               {
                  MainGame.state = MainGame.afterCaptureState;
                  if ( MainGame.state == STATE_FLOW )
                  {
                     Menu.back();
                  }
               }
               break;
            case STATE_MENU:
               raceLevel.update();
               break;
            default:
               break;
         }
         ++MainGame.frameCount;
      }
      catch ( Exception ex )
      {
         ex.printStackTrace();
         logDebug( new StringBuffer().append( "Ex in tick (trace=\"" ).append( MainGame.debugTrace ).append( "\"): " ).append( ex.toString() ).toString(), true );
      }
      MainGame.debugTrace = "tick End";
   }

   /**
    * Draws the frame for the current state. While loading is set, the loading overlay takes the
    * whole screen. The debug log from logDebug is drawn last, so it stays on top.
    */
   public final void paint( Graphics graphics )
   {
      MainGame.debugTrace = "paint Start";
      if ( MainGame.loading )
      {
         Menu.paintLoading( graphics );
         // (frameCount & 4) is nonzero for four ticks out of every eight, so the prompt shows on
         // frames 4 to 7 and hides on 0 to 3, about 300 ms each at 75 ms per frame.
         if ( MainGame.pendingLoad && ( MainGame.frameCount & 4 ) != 0 )
         {
            // Anchor 17 is ANCHOR_TOP | ANCHOR_HCENTER: the text is centred horizontally with its
            // top edge one line above the bottom of the screen.
            drawText( 1, graphics, texts[ PG_TAP_KEY ], MainGame.screenWidth >> 1, MainGame.screenHeight - MainGame.fontMaxHeights[1] - 1, 17 );
         }
         return;
      }
      try
      {
         switch ( MainGame.state )
         {
            case STATE_SPLASH:
               drawSplash( graphics );
               break;
            case STATE_LOADING:
               Menu.paintLoading( graphics );
               break;
            case STATE_MESSAGE:
               fillScreen( graphics, 0 );
               // Subtraction binds tighter than the shift, so this is (height - FONT_HEIGHT) / 2
               // and the text is centred vertically: a height of 320 with a 16 px font starts at
               // 152.
               drawText( 0, graphics, texts[ PG_TAP_KEY ], MainGame.screenWidth >> 1, MainGame.screenHeight - FONT_HEIGHT >> 1, 17 );
               break;
            case STATE_BRANDING:
               drawBrand( graphics );
               break;
            case STATE_FLOW:
               drawOverlay( graphics );
               break;
            case STATE_RELOAD:
               Menu.paintLoading( graphics, texts[ 270 ] );
               drawHud( graphics, PAGE_BACK );
               break;
            case STATE_MENU:
               RaceLevel.render( graphics );
               break;
            default:
               break;
         }
      }
      catch ( Exception ex )
      {
         ex.printStackTrace();
      }
      drawLog( graphics );
      MainGame.debugTrace = "paint End";
   }

   /**
    * Start-up run from STATE_LOGO, where order matters. The resource pack is loaded before
    * anything is read from it (the softkey icons here, the fonts in loadLang). Texts are loaded
    * before the fonts are set up. The menu height is trimmed only after both fonts and icons
    * exist.
    */
   private void initResources()
      throws Exception
   {
      // initializing is still true here, so showLoading skips Menu.prepareMessage and only sets
      // the flag and repaints.
      showLoading( false );

      loadResourceFile( DATA_RES );
      // The tips image is cut into four equal columns. drawHud uses column 0 as the select icon, 1
      // as back and 2 as forward.
      MainGame.uiImages = new PixelImage( IMG_TIPS ).splitIntoColumns( 4 );

      sendEvent( 0 );
      Screen.setOption( 4, 0 );

      String softKeyPosition;
      // The softkey position property set to "1" mirrors the HUD icons left to right. Any other
      // value sets mirrorLayout false, and an absent property leaves it unchanged.
      if ( (softKeyPosition = getAppProperty2( PROP_SK_POSITION )) != null )
      {
         MainGame.mirrorLayout = softKeyPosition.equals( "1" );
      }

      String string;
      if ( (string = getAppProperty2( PROP_UNLOCK_FEATURES )) != null )
      {
         // Integer.valueOf throws on a non-numeric value; the exception leaves this method and is
         // caught in tick.
         MainGame.unlockLevel = Integer.valueOf( string ).intValue();
      }
      MainGame.contentUrl = getAppProperty2( PROP_CONTENT_URL );
      // Without a content URL the unlock level is forced to 0. That hides row 205 of screen 22 and
      // skips the relock check in mapAction for screen 7.
      if ( null == MainGame.contentUrl )
      {
         MainGame.unlockLevel = 0;
      }

      Menu.init();
      // The sound flag is read before loadUpsell loads the settings and game records.
      loadRecord( RMS_SOUND );
      ++MainGame.splashCount;
      loadUpsell();
      loadLang( FILE_LANG );
      resetInput();

      int lineHeight;
      // bannerHeight is the taller of a font-1 line and a softkey icon: 14 against 12 gives 14.
      int bannerHeight = ( lineHeight = MainGame.fontHeights[ 1 ] ) > MainGame.uiImages[ 0 ].height ? lineHeight : MainGame.uiImages[ 0 ].height;
      Menu.screenHeight -= bannerHeight;
      // Then it subtracts the margin plus the margin again with a floor of 1. A margin of 2
      // removes 4 more and a margin of 0 removes 1, so the example above with margin 2 takes 18 px
      // off the menu.
      Menu.screenHeight -= Screen.margin + (1 > Screen.margin ? 1 : Screen.margin);

      hideLoading();
      // Once initializing is cleared, later showLoading calls ask Menu for a message and
      // readResource reports loading progress.
      MainGame.initializing = false;
   }

   /**
    * Loads the race for the setup already chosen in GameData. The overlay with a tip is shown,
    * event 1 is sent and memory is collected before the level loads. The RaceLevel object is
    * created once and reused. pendingLoad is set even when loading threw, so tick keeps the
    * overlay until a key press and then shows the current state, STATE_MENU when the load
    * succeeded.
    */
   private void openMenu()
   {
      showLoading( true );
      sendEvent( 1 );
      System.gc();
      try
      {
         if ( null == raceLevel )
         {
            raceLevel = new RaceLevel();
         }
         raceLevel.loadCurrent();
         MainGame.state = STATE_MENU;
      }
      catch ( Exception ex )
      {
         ex.printStackTrace();
      }
      MainGame.pendingLoad = true;
   }

   /**
    * Starts the branding pages at step 0 and runs the first step at once. Setting loaded
    * afterwards lets checkPause switch to the message screen on later pauses.
    */
   private void startBrandScreen()
   {
      this.brandStep = 0;
      clearKeys();
      MainGame.state = STATE_BRANDING;
      advanceBrand( true );
      MainGame.loaded = true;
   }

   /**
    * Drops the wrapped page text and the image once the pages end.
    */
   private void clearBrand()
   {
      MainGame.wrappedLines = null;
      this.brandImage = null;
   }

   /**
    * Shows the next branding page every 2000 ms, or at once when forced; key bit 64 ends the
    * sequence, except on the forced call. Steps 0 and 1 try brand0.png and brand1.png, step 2
    * builds a text page with room for the image, and steps 3 and 4 show text that did not fit. The
    * sequence ends on the first call made once brandStep exceeds maxBrandStep, which starts at 1
    * and grows by one for each overflowing page.
    */
   private void advanceBrand( boolean force )
   {
      boolean done = false;

      if ( !force && consumeKeyPress( 64 ) )
      {
         done = true;
      }
      else if ( (int) System.currentTimeMillis() - this.lastMessageTime > 2000 || force )
      {
         try
         {
            this.brandImage = null;
            try
            {
               // Only steps 0 and 1 load an image; a missing file leaves brandImage null and the
               // step goes on without it.
               if ( this.brandStep < 2 )
               {
                  this.brandImage = new PixelImage( new StringBuffer().append( "brand" ).append( this.brandStep ).append( ".png" ).toString() );
               }
            }
            catch ( Exception exception )
            {}

            // Trace with maxBrandStep 1: the forced call at step 0 shows page 1, the call 2 s
            // later shows page 2, and the next call finds 2 > 1 and ends.
            if ( this.brandStep > MainGame.maxBrandStep )
            {
               done = true;
            }
            ++this.brandStep;

            int lineHeight = MainGame.fontHeights[1];

            if ( this.brandStep == 2 )
            {
               // imageLines is the number of text lines the image covers, plus one: a 30 px image
               // with 12 px lines gives 3.
               int imageLines = this.brandImage != null ? this.brandImage.height / lineHeight + 1 : 0;
               String string = null;

               if ( this.brandImage == null )
               {
                  string = Menu.normalizeText( MainGame.texts[ 5 ] );
               }
               else
               {
                  // The blank band is one "\n " plus one more per image line, so 3 image lines put
                  // four line breaks between text 4 and text 6.
                  string = "\n ";
                  for ( int line = 0; line < imageLines; ++line )
                  {
                     string = new StringBuffer().append( string ).append( "\n " ).toString();
                  }
                  // brandLineCount is the number of lines text 4 wraps to; drawBrand uses it to
                  // put the image right below that text.
                  MainGame.brandLineCount = wrapText( Menu.normalizeText( MainGame.texts[ 4 ] ), MainGame.screenWidth, 1 ).length;
               }

               MainGame.wrappedLines = wrapText( new StringBuffer().append( Menu.normalizeText( MainGame.texts[ 4 ] ) ).append( string ).append( Menu.normalizeText( MainGame.texts[ 6 ] ) ).append( "\n \n" ).
                       append( Menu.normalizeText( MainGame.texts[ 8 ] ) ).append( "\n \n" ).
                       append( Menu.normalizeText( MainGame.texts[ 9 ] ) ).toString(), MainGame.screenWidth, 1 );

               // A page fits when its line count times the line height is at most the screen
               // height less one line. If the version with the image is too tall, the image is
               // dropped and text 5 takes the place of the blank band.
               if ( null != this.brandImage && lineHeight * MainGame.wrappedLines.length > MainGame.screenHeight - lineHeight )
               {
                  this.brandImage = null;
                  MainGame.wrappedLines = wrapText( new StringBuffer().append( Menu.normalizeText( MainGame.texts[ 4 ] ) ).
                          append( Menu.normalizeText( MainGame.texts[ 5 ] ) ).
                          append( Menu.normalizeText( MainGame.texts[ 6 ] ) ).
                          append( "\n \n" ).
                          append( Menu.normalizeText( MainGame.texts[ 8 ] ) ).
                          append( "\n \n" ).
                          append( Menu.normalizeText( MainGame.texts[ 9 ] ) ).toString(), MainGame.screenWidth, 1 );
               }

               // Still too tall: this page keeps texts 4 to 7, and texts 8 and 9 move to a later
               // page, so one more step is allowed.
               if ( lineHeight * MainGame.wrappedLines.length > MainGame.screenHeight - lineHeight )
               {
                  MainGame.wrappedLines = wrapText( new StringBuffer().append( Menu.normalizeText( MainGame.texts[ 4 ] ) ).
                          append( Menu.normalizeText( MainGame.texts[ 5 ] ) ).
                          append( Menu.normalizeText( MainGame.texts[ 6 ] ) ).
                          append( "\n \n" ).
                          append( Menu.normalizeText( MainGame.texts[ 7 ] ) ).toString(), MainGame.screenWidth, 1 );

                  ++MainGame.maxBrandStep;
               }
            }
            else if ( this.brandStep == 3 )
            {
               MainGame.wrappedLines = wrapText( new StringBuffer().append( Menu.normalizeText( MainGame.texts[ 8 ] ) ).append( "\n \n" ).
                       append( Menu.normalizeText( MainGame.texts[ 9 ] ) ).toString(), MainGame.screenWidth, 1 );

               // If texts 8 and 9 together are too tall, page 3 shows only text 8 and page 4 shows
               // text 9.
               if ( lineHeight * MainGame.wrappedLines.length > MainGame.screenHeight - lineHeight )
               {
                  MainGame.wrappedLines = wrapText( Menu.normalizeText( MainGame.texts[ 8 ] ), MainGame.screenWidth, 1 );
                  ++MainGame.maxBrandStep;
               }
            }
            else if ( this.brandStep == 4 )
            {
               MainGame.wrappedLines = wrapText( Menu.normalizeText( MainGame.texts[ 9 ] ), MainGame.screenWidth, 1 );
            }
            // The 2000 ms page timer restarts after each page is built.
            this.lastMessageTime = (int) System.currentTimeMillis();
         }
         catch ( Exception ex )
         {
            // Any failure while building a page ends the sequence instead of showing a half-built
            // page.
            done = true;
         }
      }
      if ( done )
      {
         clearBrand();
         showSplash();
      }
   }

   /**
    * Draws the current branding page on black, with the forward icon.
    */
   private void drawBrand( Graphics graphics )
   {
      fillScreen( graphics, 0 );
      int lineHeight = MainGame.fontHeights[1];
      int imageLines = this.brandImage != null ? this.brandImage.height / lineHeight + 1 : 0;
      int top = 0;

      if ( this.brandStep > 1 )
      {
         // Pages after the first centre the whole block of wrapped lines vertically: 10 lines of
         // 12 px on a 160 px screen start at 20.
         top = (MainGame.screenHeight - lineHeight * MainGame.wrappedLines.length) >> 1;
      }

      if ( this.brandStep == 1 )
      {
         if ( this.brandImage != null )
         {
            this.brandImage.draw( graphics, (MainGame.screenWidth - this.brandImage.width) >> 1, (MainGame.screenHeight - this.brandImage.height) >> 1 );
         }
      }
      else if ( this.brandStep == 2 )
      {
         if ( this.brandImage != null )
         {
            // The image is centred across the width and vertically within its blank band below
            // text 4. A 30 px image in a band of 3 lines of 12 px sits 3 px down into the band.
            this.brandImage.draw( graphics, (MainGame.screenWidth - this.brandImage.width) >> 1, top + MainGame.brandLineCount * lineHeight + ((imageLines * lineHeight - this.brandImage.height) >> 1) );
         }
         for ( int line = 0; line < MainGame.wrappedLines.length; ++line )
         {
            drawText( 1, graphics, MainGame.wrappedLines[ line ], MainGame.screenWidth >> 1, top + lineHeight * line, 17 );
         }
      }
      else if ( this.brandStep > 2 )
      {
         for ( int line = 0; line < MainGame.wrappedLines.length; ++line )
         {
            drawText( 1, graphics, MainGame.wrappedLines[ line ], MainGame.screenWidth >> 1, top + lineHeight * line, 17 );
         }
      }

      drawHud( graphics, PAGE_FORWARD );
   }

   public static void fillScreen( Graphics graphics, int color )
   {
      graphics.setColor( color );
      graphics.fillRect( 0, 0, MainGame.screenWidth, MainGame.screenHeight );
   }

   /**
    * Opens screen 33, whose choice runs action -23 to set music and start the branding pages, and
    * drops any keys pressed meanwhile.
    */
   private static void resetInput()
   {
      openScreen( 33 );
      clearKeys();
   }

   /**
    * Tries to load the splash image. If it cannot be loaded, the splash is skipped and the main
    * menu opens straight away; otherwise STATE_SPLASH waits for a key in finishSplash.
    */
   private void showSplash()
   {
      try
      {
         this.splashImage = new PixelImage( IMG_SPLASH );
      }
      catch ( Exception exception )
      {}

      Screen.setOption( 3, 0 );
      clearKeys();

      if ( null == this.splashImage )
      {
         endSplash();
         openScreen( SCREEN_MAIN );
         return;
      }
      MainGame.state = STATE_SPLASH;
   }

   private void finishSplash()
   {
      if ( consumeAnyKey() )
      {
         endSplash();
         openScreen( SCREEN_MAIN );
      }
   }

   /**
    * Anchor 3 is HCENTER | VCENTER, so the image is centred on the screen. The prompt blinks with
    * frameCount like the loading prompt and sits two default-font lines above the bottom.
    */
   private void drawSplash( Graphics graphics )
   {
      graphics.setColor( 0x00000000 );
      graphics.fillRect( 0, 0, MainGame.screenWidth, MainGame.screenHeight );
      this.splashImage.drawAnchored( graphics, MainGame.screenWidth >> 1, MainGame.screenHeight >> 1, 3 );
      if ( (MainGame.frameCount & 4) != 0 )
      {
         drawText( 1, graphics, MainGame.texts[ PG_TAP_KEY ], MainGame.screenWidth >> 1, MainGame.screenHeight - (FONT_HEIGHT << 1), 17 );
      }
   }

   /**
    * Releases the splash image, then has Menu request and realise its resources behind the loading
    * overlay, which is hidden afterwards.
    */
   private void endSplash()
   {
      this.splashImage = null;
      showLoading( false );
      Menu.requestResources( true, 0 );
      Menu.realiseResourceState();
      hideLoading();
   }

   /**
    * Replaces all texts from the given language file, passes text 0 to Screen option 1 and runs
    * initFont for the four slots. A bitmap font whose glyphs are already loaded is kept as it is,
    * because initFont returns early for it.
    */
   private void loadLang( String fileName )
   {
      loadText( fileName );
      try
      {
         Screen.setOption( 1, MainGame.texts[ 0 ] );
      }
      catch ( Exception exception )
      {}
      initFonts();
   }

   private static void initFonts()
   {
      initFont( 0 );
      initFont( 1 );
      initFont( 2 );
      initFont( 3 );
   }

   /**
    * For any language but the first, tries a localised file first: tips.png with langIndex 2
    * becomes tips_de.png. Any exception there, including a name without ".png", falls back to the
    * plain file.
    */
   public static PixelImage loadImage( String fileName )
      throws Exception
   {
      if ( MainGame.langIndex == LANG_ENGLISH )
      {
         return new PixelImage( fileName );
      }
      try
      {
         String localized = new StringBuffer().append( fileName.substring( 0, fileName.indexOf( ".png" ) ) ).append( "_" ).append( langCodes[ MainGame.langIndex ] ).append( ".png" ).toString();
         return new PixelImage( localized );
      }
      catch ( Exception exception )
      {
         return new PixelImage( fileName );
      }
   }

   /**
    * The same fallback for animation data, except that the language suffix goes after the whole
    * name: "intro" with langIndex 1 becomes "intro_fr".
    */
   public static Animation loadDataFile( String fileName )
      throws Exception
   {
      if ( MainGame.langIndex == LANG_ENGLISH )
      {
         return new Animation( fileName );
      }
      try
      {
         return new Animation( new StringBuffer().append( fileName ).append( "_" ).append( langCodes[ MainGame.langIndex ] ).toString() );
      }
      catch ( Exception exception )
      {
         return new Animation( fileName );
      }
   }

   /**
    * Draws the softkey icons along the bottom edge, inset by the margin. Back goes on the right
    * and select or forward on the left, and the sides swap when mirrorLayout is set. Select and
    * forward share a corner, so PAGE_SELECT wins and forward is skipped.
    */
   private void drawHud( Graphics graphics, int flags )
   {
      int left = Screen.margin;
      int right = MainGame.screenWidth - MainGame.uiImages[ 0 ].width - Screen.margin;
      int top = MainGame.screenHeight - MainGame.uiImages[ 0 ].height - Screen.margin;

      if ( (flags & PAGE_BACK) != 0 )
      {
         MainGame.uiImages[ 1 ].draw( graphics, MainGame.mirrorLayout ? left : right, top );
      }

      if ( (flags & PAGE_SELECT) != 0 )
      {
         MainGame.uiImages[ 0 ].draw( graphics, MainGame.mirrorLayout ? right : left, top );
         return;
      }
      if ( (flags & PAGE_FORWARD) != 0 )
      {
         // The forward icon bobs 0 to 3 px down, one step per paint, so the cycle repeats every
         // four painted frames.
         MainGame.uiImages[ 2 ].draw( graphics, MainGame.mirrorLayout ? right : left, top + this.blinkFrame );
         this.blinkFrame++;
         if ( this.blinkFrame == 4 )
         {
            this.blinkFrame = 0;
         }
      }
   }

   /**
    * Sets the flag that makes tick and paint show only the overlay, and requests a repaint
    * straight away so the overlay is drawn without waiting for the next frame.
    */
   private static void showLoading( boolean showTip )
   {
      MainGame.loading = true;
      if ( !MainGame.initializing )
      {
         Menu.prepareMessage( showTip );
      }
      repaintCanvas();
   }

   private static void hideLoading()
   {
      MainGame.loading = false;
   }

   /**
    * Reads the upsell mode as an integer property; UPSELL_MODE_MENU without a URL is turned off.
    * It then realises the base menu resources and loads the settings and game records, so those
    * values are in place before the first menu opens.
    */
   private void loadUpsell()
   {
      String string;
      if ( (string = getAppProperty2( PROP_UPSELL_ENABLED )) != null )
      {
         MainGame.upsellMode = Integer.valueOf( string ).intValue();
         MainGame.upsellUrl = getAppProperty2( PROP_UPSELL_URL );
         if ( null == MainGame.upsellUrl && MainGame.upsellMode == UPSELL_MODE_MENU )
         {
            MainGame.upsellMode = UPSELL_MODE_NONE;
         }
      }
      Menu.requestResources( false, 0 );
      Menu.realiseResourceState();
      loadRecord( RMS_SETTINGS );
      loadRecord( RMS_GAME );
   }

   /**
    * Menu paints itself and reports through Menu.actionFlags which softkey icons apply.
    */
   private void drawOverlay( Graphics graphics )
   {
      Menu.paint( graphics );
      drawHud( graphics, Menu.actionFlags );
   }

   private static void tickUi()
   {
      Menu.update();
   }

   public static void onNavigate()
   {
   }

   /**
    * Handles a confirmed menu row. mapAction returns either a screen id of zero or more to open,
    * or a negative action code for performAction. Choosing the yes row (text 249) on screen 19,
    * for example, gives -10 and restarts the race.
    */
   public static void selectItem( int screen, int index )
   {
      int action;
      if ( (action = mapAction( screen, index )) >= 0 )
      {
         openScreen( action );
         return;
      }
      performAction( action );
   }

   /**
    * Runs a negative action code from mapAction. Most cases pop the menu undo history before
    * changing screens, and several persist GameData through saveRecord. Cases that hand a URL to
    * Screen option 0 also stop the game loop.
    */
   public static void performAction( int action )
   {
      switch ( action )
      {
         // -31 pops two undo levels and steps back two screens.
         case -31:
            Menu.popUndo( 2 );
            Menu.back();
            Menu.back();
            return;
         case -30:
            // With an upsell URL the request is passed on and the loop is stopped. Control then
            // falls through to -21, so the menu also steps back one screen.
            if ( MainGame.upsellUrl != null )
            {
               try
               {
                  Screen.setOption( 0, MainGame.upsellUrl );
               }
               catch ( Exception exception )
               {}
               stopRunning();
            }
            // falls through
         case -21:
            Menu.popUndo( 1 );
            Menu.back();
            return;
         case -29:
         case -22:
         {
            // The row last chosen on menu 39 picks the order code, which is appended to the
            // content URL as the code query parameter; the loop then stops.
            int code = Menu.lastSelected[ 39 ];
            try
            {
               Screen.setOption( 0, new StringBuffer().append( MainGame.contentUrl ).append( "?code=" ).append( orderCodes[ code ] ).toString() );
            }
            catch ( Exception exception )
            {}
            stopRunning();
            break;
         }
         case -28:
            // Language change: the row index on screen 37 picks the language, so index 0 loads
            // /lang.dat, the default file, and index 1 loads /fr.dat. The start question is then
            // shown again in the new language.
            MainGame.langIndex = Menu.lastSelected[ 37 ];
            instance.loadLang( new StringBuffer().append( "/" ).append( langCodes[ MainGame.langIndex ] ).append( ".dat" ).toString() );
            Menu.popUndo( 1 );
            resetInput();
            return;
         case -27:
            return;
         case -26:
            return;
         case -25:
            return;
         case -24:
            return;
         case -23:
            // The start question's yes row (text 249) turns music on and any other row turns it
            // off, before the branding pages start.
            if ( Menu.items[ Menu.selected ][ 0 ] == 249 )
            {
               MainGame.musicEnabled = true;
            }
            else
            {
               MainGame.musicEnabled = false;
            }
            Menu.popUndo( 1 );
            instance.startBrandScreen();
            return;
         case -20:
            midlet.destroyApp( true );
            return;
         case -17:
            Menu.popUndo( 1 );
            // Reset: both saved slots are emptied, which loadRecord treats as absent, and GameData
            // is reset before stepping back two screens.
            deleteRecord( RMS_SETTINGS );
            deleteRecord( RMS_GAME );
            GameData.started = false;
            GameData.reset();
            Menu.back();
            Menu.back();
            return;
         case -16:
            Menu.popUndo( 1 );
            // Each toggle swaps the row's text id in place so the row shows the new setting.
            // Turning music off sends event 1 and turning it on sends event 2; turning sound on
            // vibrates for 250 ms.
            switch ( Menu.items[ Menu.selected ][ 0 ] )
            {
               case 244:
                  MainGame.musicEnabled = false;
                  sendEvent( 1 );
                  Menu.items[ Menu.selected ][ 0 ] = 245;
                  return;
               case 245:
                  MainGame.musicEnabled = true;
                  sendEvent( 2 );
                  Menu.items[ Menu.selected ][ 0 ] = 244;
                  return;
               case 246:
                  MainGame.soundEnabled = false;
                  Menu.items[ Menu.selected ][ 0 ] = 247;
                  break;
               case 247:
                  MainGame.soundEnabled = true;
                  Screen.vibrate( 250 );
                  Menu.items[ Menu.selected ][ 0 ] = 246;
                  return;
               default:
                  break;
            }
            return;
         case -15:
         {
            // Buying the car picked on screen 3 sets its bit in unlockMask and takes its price
            // from careerStats[0]. Screen 50 then leads on to that car's screen 5.
            int car = Menu.lastSelected[ 3 ];
            GameData.unlockMask |= 1 << car;
            GameData.careerStats[ 0 ] -= GameData.carPrices[ car ];
            Menu.popUndo( 1 );
            openScreen( 50 );
            return;
         }
         case -11:
            Menu.popUndo( 1 );
            // -11 resumes the race; -10 also pops the confirmation and resets the race before
            // resuming.
            MainGame.state = STATE_MENU;
            return;
         case -10:
            Menu.popUndo( 2 );
            instance.raceLevel.reset();
            MainGame.state = STATE_MENU;
            return;
         case -8:
            return;
         case -7:
            return;
         case -6:
            // Stores the tile picked on screens 12 and 13 as the current row and column.
            Menu.resetUndoToFirstLevel();
            GameData.selectedRow = (byte) Menu.lastSelected[ 12 ];
            GameData.selectedCol = (byte) Menu.lastSelected[ 13 ];
            openScreen( 10 );
            return;
         case -5:
         {
            // Clears the stored replay (recordIndex -1 means none), saves the game slot and resets
            // the remembered selection of screen 13.
            GameData.recordData = null;
            GameData.recordIndex = -1;
            GameData.recordFlag = false;
            saveRecord( RMS_GAME );
            Menu.popUndo( 1 );
            Menu.lastSelected[ 13 ] = -1;
            openScreen( 12 );
            return;
         }
         case -4:
         {
            // Outside race mode 8 the race score is added and saved, and results screen 6 follows.
            if ( RaceLevel.raceMode != 8 )
            {
               GameData.addScore( RaceLevel.finalScore );
               saveRecord( RMS_SETTINGS );
               openScreen( 6 );
               return;
            }
            int best;
            boolean hasBest = (best = GameData.bestLapTimes[ RaceLevel.track ]) != -1;
            boolean finished = RaceLevel.recordTimeMs != -1;
            // improved is true when there was no best (-1) and the run has a time, or when a new
            // positive time beats the best. A best of 65000 and a new time of 64000 give true; a
            // new time of 0 gives false.
            boolean improved = !hasBest && finished || hasBest && RaceLevel.recordTimeMs > 0 && RaceLevel.recordTimeMs < best;
            // The replay is stored only for an improved run, and it replaces any replay kept
            // before.
            if ( RaceLevel.getReplayData() != null && improved )
            {
               GameData.recordData = RaceLevel.getReplayData();
               GameData.recordIndex = (byte) RaceLevel.track;
               GameData.recordFlag = false;
               saveRecord( RMS_GAME );
            }
            instance.raceLevel.releaseLevel( true );
            openScreen( 8 );
            if ( improved )
            {
               GameData.bestLapTimes[ RaceLevel.track ] = RaceLevel.recordTimeMs;
               GameData.bestLapCars[ RaceLevel.track ] = RaceLevel.playerCar;
               saveRecord( RMS_SETTINGS );
            }
            Screen.setOption( 3, 0 );
            return;
         }
         case -3:
         {
            // Starts a race from the selected tile. Negative selection, row or tile values are
            // clamped to 0, and the fourth argument says whether the stored replay belongs to this
            // track.
            int selection = Menu.lastSelected[ 14 ];
            byte row = GameData.selectedRow;
            byte col = GameData.selectedCol;
            byte tile = GameData.tileMap[ row ][ col ];
            int car = Math.max( 0, selection );
            int location = Math.max( 0, row );
            int track = Math.max( 0, tile );
            GameData.setupRace( car, location, track, GameData.recordIndex == track, false );
            instance.openMenu();
            return;
         }
         case -2:
         {
            // Quitting a race counts it in careerStats[9], frees the level, saves the settings and
            // goes back to screen 2.
            GameData.careerStats[ 9 ]++;
            instance.raceLevel.releaseLevel( true );
            saveRecord( RMS_SETTINGS );
            Menu.resetUndoToSecondLevel();
            Screen.setOption( 3, 0 );
            openScreen( 2 );
            return;
         }
         case -1:
            // The third argument counts down from 4, matching screen 5, whose rows list levels 4
            // down to 0: row 0 gives 4 and row 4 gives 0.
            GameData.setupRace( Menu.lastSelected[ 1 ], Menu.lastSelected[ 2 ], 4 - Menu.lastSelected[ 5 ], Menu.lastSelected[ 3 ] );
            instance.openMenu();
            return;
         default:
            break;
      }
   }

   /**
    * Builds and opens menu screen number screen. titles holds text ids, except on screen 7, which
    * passes values such as the prize and score. rows holds one int array per row, whose first
    * element is usually a text id, and rowFlags holds optional per-row flags. After Menu.open,
    * keys are cleared and the state becomes STATE_FLOW.
    */
   public static void openScreen( int screen )
   {
      int[] titles = null;
      int[][] rows = null;
      boolean[] rowFlags = null;

      // Shared yes/no rows; mapAction treats text 249 as the confirming choice on the screens that
      // use them.
      final int[][] okCancel =
      {
         { 249 },
         { 250 }
      };

      switch ( screen )
      {
         case SCREEN_MAIN:
            Menu.clearUndo();
            ( new int[1] )[0] = 275;
            titles = new int[] { 106 };
            // A nonzero upsell mode adds row 285, which mapAction sends to screen 47.
            if ( MainGame.upsellMode != 0 )
            {
               rows = new int[][] { { 107 }, { 108 }, { 109 }, { 285 }, { 110 }, { 111 }, { 112 }, { 113 } };
               break;
            }
            rows = new int[][] { { 107 }, { 108 }, { 109 }, { 110 }, { 111 }, { 112 }, { 113 } };
            break;
         case 1:
            rows = GameData.getRowItems();
            rowFlags = GameData.getRowFlags();
            break;
         case 2:
            rows = GameData.getRowsFor( Menu.lastSelected[ 1 ] );
            rowFlags = GameData.getFlags( Menu.lastSelected[ 1 ] );
            break;
         case 3:
            rows = GameData.getOptionRows();
            rowFlags = GameData.getOptionFlags();
            break;
         case 4:
            titles = new int[] { 136 };
            rows = okCancel;
            break;
         case 5:
         {
            int car = Menu.lastSelected[ 1 ];
            int stars = GameData.getStarCount( car, Menu.lastSelected[ 2 ] );
            titles = new int[] { 138, 49 + stars };
            // Five rows of three ints, from level 4 down to level 0. Each holds a label id of 77 -
            // level (73 for level 4 up to 77 for level 0), the cell value and the prize.
            rows = new int[ 5 ][ 3 ];

            int row = 0;
            for ( int level = 4; level >= 0; --level )
            {
               rows[ row ][ 0 ] = 77 - level;
               rows[ row ][ 1 ] = GameData.getCellValue( Menu.lastSelected[ 1 ], Menu.lastSelected[ 2 ], level );
               rows[ row ][ 2 ] = GameData.getPrize( car, level );
               ++row;
            }
            break;
         }
         case 6:
            titles = GameData.getMenuItems( false );
            break;
         case 7:
         {
            int cost = GameData.getPrize( GameData.selectedSlot, RaceLevel.difficulty );
            int score = RaceLevel.finalScore;
            // Title entries here are values rather than text ids, apart from the last one, a text
            // id picked by difficulty.
            titles = new int[] { cost, GameData.careerStats[ 0 ], score, GameData.careerStats[ 17 ], 183 + RaceLevel.difficulty };
            break;
         }
         case 8:
            titles = GameData.getMenuItems( true );
            break;
         case 9:
            titles = new int[] { 199 };
            rows = new int[][] { { 201 }, { 142 } };
            break;
         case 10:
            Menu.resetUndoToFirstLevel();
            titles = new int[] { 108 };
            rows = new int[][] { { 144 }, { 146 }, { 147 } };
            break;
         case 12:
            titles = new int[] { 165 };
            rows = new int[5][];
            for ( int row = 0; row < rows.length; ++row )
            {
               rows[ row ] = new int[] { GameData.nameIndex[ row ] };
            }
            break;
         case 13:
         {
            int tileRow = Menu.lastSelected[ 12 ];
            titles = new int[] { 165 };
            rows = new int[ GameData.tileMap[ tileRow ].length ][ 1 ];
            for ( int row = 0; row < GameData.tileMap[ tileRow ].length; ++row )
            {
               rows[ row ][ 0 ] = GameData.trackNameIds[ GameData.tileMap[ tileRow ][ row ] ];
            }
            break;
         }
         case 14:
            rows = GameData.getOptionRows();
            break;
         case 15:
            titles = new int[] { 154 };
            rows = okCancel;
            break;
         case 18:
            titles = new int[] { 139 };
            // Pause menu rows depend on race mode 8: row 143 is present only in that mode, and
            // rows 222 and 142 only outside it. Absent rows are passed to Menu as null.
            rows = new int[][]
            {
               { 140 },
               RaceLevel.raceMode == 8 ? new int[] { 143 } : null,
               { 141 },
               { 111 },
               RaceLevel.raceMode != 8 ? new int[] { 222 } : null,
               { 110 },
               RaceLevel.raceMode != 8 ? new int[] { 142 } : null
            };
            break;
         case 19:
            titles = new int[] { 141 };
            rows = okCancel;
            break;
         case 20:
            titles = new int[] { 142 };
            rows = okCancel;
            break;
         case 21:
            titles = new int[] { 111 };
            rows = new int[][]
            {
               { MainGame.musicEnabled ? 244 : 245 },
               { MainGame.soundEnabled ? 246 : 247 }
            };
            break;
         case 22:
            titles = new int[] { 109 };
            // Row 205 appears only when an unlock level is set.
            if ( MainGame.unlockLevel == 0 )
            {
               rows = new int[][] { { 202 }, { 203 } };
               break;
            }
            rows = new int[][] { { 202 }, { 203 }, { 205 } };
            break;
         case 23:
            titles = new int[] { 78 };
            break;
         case 24:
            titles = new int[] { 204 };
            rows = GameData.buildRows( GameData.careerStats );
            break;
         case 25:
            titles = new int[] { 110 };
            rows = new int[][] { { 217 }, { 218 }, { 219 } };
            break;
         case 26:
         {
            titles = new int[] { 219 };
            rows = new int[][] { { 230, 0 }, { 231, 0 }, { 232, 0 }, { 233, 0 }, { 234, 0 } };

            // one line of key names per control
            final StringBuffer[] stringBuffers = new StringBuffer[5];
            for ( int line = 0; line < 5; ++line )
            {
               stringBuffers[ line ] = new StringBuffer();
            }
            stringBuffers[ 0 ].append( formatTextOne( 226, MainGame.texts[ 224 ] ) );
            stringBuffers[ 1 ].append( formatTextOne( 227, MainGame.texts[ 224 ] ) );
            stringBuffers[ 2 ].append( formatTextOne( 228, MainGame.texts[ 224 ] ) );
            // The separator text 229 is added to the first three lines only when the formatted
            // prefix of the first line is not empty.
            if ( stringBuffers[ 0 ].length() > 0 )
            {
               stringBuffers[ 0 ].append( MainGame.texts[ 229 ] );
               stringBuffers[ 1 ].append( MainGame.texts[ 229 ] );
               stringBuffers[ 2 ].append( MainGame.texts[ 229 ] );
            }
            stringBuffers[ 0 ].append( Screen.keyNames[ 2 ] );
            stringBuffers[ 1 ].append( Screen.keyNames[ 3 ] );
            stringBuffers[ 2 ].append( Screen.keyNames[ 1 ] );
            stringBuffers[ 3 ].append( Screen.keyNames[ 4 ] );
            stringBuffers[ 4 ].append( Screen.keyNames[ 5 ] );

            if ( Screen.keyNames[ 6 ] != null )
            {
               stringBuffers[ 3 ].append( MainGame.texts[ 229 ] );
               stringBuffers[ 3 ].append( Screen.keyNames[ 6 ] );
            }
            if ( Screen.keyNames[ 7 ] != null )
            {
               stringBuffers[ 4 ].append( MainGame.texts[ 229 ] );
               stringBuffers[ 4 ].append( Screen.keyNames[ 7 ] );
            }

            MainGame.helpTexts = new String[ 5 ];
            for ( int line = 0; line < 5; ++line )
            {
               MainGame.helpTexts[ line ] = stringBuffers[ line ].toString();
            }
            break;
         }
         case 27:
            titles = new int[] { 217 };
            rows = new int[][] { { 223 } };
            break;
         case 28:
            titles = new int[] { 111 };
            rows = new int[][]
            {
               { MainGame.musicEnabled ? 244 : 245 },
               { MainGame.soundEnabled ? 246 : 247 },
               { 248 }
            };
            break;
         case 29:
            titles = new int[] { 248 };
            rows = okCancel;
            break;
         case 33:
            titles = new int[] { 2 };
            rows = okCancel;
            break;
         case 34:
            titles = new int[] { 155 };
            rows = okCancel;
            break;
         case 37:
            // The title value is langNames.length - 1, which is 7 here. The seven rows carry 0 to
            // 6, and action -28 reads the chosen row index through Menu.lastSelected[37].
            titles = new int[] { MainGame.langNames.length - 1 };
            rows = new int[][] { { 0 }, { 1 }, { 2 }, { 3 }, { 4 }, { 5 }, { 6 } };
            break;
         case 38:
            titles = new int[] { 112 };
            rows = new int[][] { { 236 } };
            break;
         case 39:
            titles = new int[] { 205 };
            rows = new int[][] { { 263 }, { 264 }, { 265 } };
            break;
         case 40:
         case 41:
         {
            // For a locked level, unless the unlock level is 1, only unlock level 2 opens a
            // confirmation; other levels leave titles and rows null. Otherwise the title is 263
            // plus the row index, and the row is 267 for an unlocked level or 268 for a locked
            // one.
            if ( MainGame.unlockLevel != 1 && !MainGame.levelUnlocked[ Menu.selected ] )
            {
               if ( MainGame.unlockLevel == 2 )
               {
                  titles = new int[] { 269 };
                  rows = okCancel;
               }
               break;
            }
            int title = 263 + Menu.selected;
            int row = MainGame.levelUnlocked[ Menu.selected ] ? 267 : 268;
            titles = new int[] { title };
            rows = new int[][] { { row } };
            break;
         }
         case 42:
         {
            titles = new int[] { 205 };
            rows = new int[][] { { 266 } };
            int slot;
            int level;
            // When the selected slot has no challenges left, each level whose LEVEL_STEPS entry
            // equals that slot is locked again. The settings slot is saved in either case.
            if ( ( level = GameData.challengesLeft( slot = GameData.selectedSlot ) ) == 0 )
            {
               for ( int step = 0; step < LEVEL_STEPS.length; ++step )
               {
                  if ( slot == LEVEL_STEPS[ step ] && MainGame.levelUnlocked[ step ] )
                  {
                     MainGame.levelUnlocked[ step ] = false;
                  }
               }
            }
            saveRecord( RMS_SETTINGS );
            break;
         }
         case 47:
            titles = new int[] { 285 };
            rows = new int[][] { { MainGame.upsellUrl != null ? 286 : 287 } };
            break;
         case 48:
            titles = new int[] { 288 };
            rows = okCancel;
            break;
         case 51:
            titles = new int[] { 137 };
            rows = okCancel;
            break;
         case 52:
            titles = new int[] { 222 };
            rows = new int[][] { { GameData.objectiveText() } };
            break;
         case 54:
            titles = new int[] { 218 };
            rows = new int[][] { { 223 } };
            break;
         default:
            break;
      }

      Menu.open( screen, titles, rows, rowFlags );
      // Screens 24 and 32 drop GameData.entryNames once opened.
      if ( screen == 24 || screen == 32 )
      {
         GameData.entryNames = null;
      }
      // The helpTexts built for screen 26 are cleared right after Menu.open, so Menu has to take
      // the help lines during that call.
      MainGame.helpTexts = null;
      clearKeys();
      MainGame.state = STATE_FLOW;
   }

   /**
    * Maps a chosen row to what comes next. Screens are tested in a fixed order, and within a
    * screen the row's first item, Menu.items[index][0], decides. A result of zero or more is a
    * screen to open and a negative result is an action for performAction; rows that match no rule
    * end at -22.
    */
   public static int mapAction( int screen, int index )
   {
      if ( screen == 37 )
      {
         return -28;
      }
      if ( screen == 35 )
      {
         return -7;
      }
      if ( screen == 34 )
      {
         // Screen 34: yes leads to screen 35 and any other row to screen 10.
         if ( Menu.items[ index ][ 0 ] == 249 )
         {
            return 35;
         }
         return 10;
      }
      if ( screen == 33 )
      {
         return -23;
      }
      if ( screen == SCREEN_MAIN )
      {
         switch ( Menu.items[ index ][ 0 ] )
         {
            case 107:
            case 276:
               return 1;
            case 108:
               return 10;
            case 109:
               return 22;
            case 110:
               return 25;
            case 111:
               return 28;
            case 112:
               return 38;
            case 113:
               return 51;
            case 278:
               if ( MainGame.offerState == 2 )
               {
                  return -32;
               }
               return 55;
            case 285:
               return 47;
            default:
               break;
         }
      }
      else if ( screen == 25 )
      {
         switch ( Menu.items[ index ][ 0 ] )
         {
            case 217:
               return 27;
            case 218:
               return 54;
            case 219:
               return 26;
            default:
               break;
         }
      }
      else if ( screen == 22 )
      {
         switch ( Menu.items[ index ][ 0 ] )
         {
            case 159:
            case 205:
               return 39;
            case 202:
               return 23;
            case 203:
               return 24;
            default:
               break;
         }
      }
      else if ( screen == 47 )
      {
         // Screen 47 leads to screen 48 only in menu upsell mode with a URL; otherwise it ends at
         // -22.
         if ( MainGame.upsellUrl != null && MainGame.upsellMode == UPSELL_MODE_MENU )
         {
            return 48;
         }
      }
      else if ( screen == 18 )
      {
         switch ( Menu.items[ index ][ 0 ] )
         {
            case 110:
               return 25;
            case 111:
               return 21;
            case 140:
               return -11;
            case 141:
               return 19;
            case 142:
               return 20;
            case 143:
               return -4;
            case 222:
               return 52;
            default:
               break;
         }
      }
      else
      {
         if ( screen == 19 )
         {
            if ( Menu.items[ index ][ 0 ] == 249 )
            {
               return -10;
            }
            return -21;
         }
         if ( screen == 20 )
         {
            if ( Menu.items[ index ][ 0 ] == 249 )
            {
               return -2;
            }
            return -21;
         }
         if ( screen == 1 )
         {
            return 2;
         }
         if ( screen == 2 )
         {
            return 3;
         }
         if ( screen == 3 )
         {
            // Screen 3: a car whose bit is set in unlockMask opens its screen 5, and a locked one
            // opens screen 4, whose yes runs the purchase action -15.
            if ( ( GameData.unlockMask & 1 << index ) != 0 )
            {
               return 5;
            }
            return 4;
         }
         if ( screen == 4 )
         {
            if ( Menu.items[ index ][ 0 ] == 249 )
            {
               return -15;
            }
            return -21;
         }
         if ( screen == 51 )
         {
            if ( Menu.items[ index ][ 0 ] == 249 )
            {
               return -20;
            }
            return -21;
         }
         if ( screen == 5 )
         {
            return -1;
         }
         if ( screen == 6 )
         {
            // Results screen 6 leads to screen 7 after a win and to screen 9 otherwise.
            if ( GameData.isRaceWon() )
            {
               return 7;
            }
            return 9;
         }
         if ( screen == 8 )
         {
            return 10;
         }
         if ( screen == 9 )
         {
            if ( Menu.items[ index ][ 0 ] == 201 )
            {
               return -1;
            }
            return -2;
         }
         if ( screen == 7 )
         {
            int slot;
            int level;
            // At a nonzero unlock level, a slot with no challenges left whose level is still
            // unlocked goes to screen 42. Otherwise, any slot with challenges left returns to the
            // menu through -2, and when none is left screen 49 follows.
            if ( MainGame.unlockLevel != 0 && ( level = GameData.challengesLeft( slot = GameData.selectedSlot ) ) == 0 )
            {
               for ( int step = 0; step < LEVEL_STEPS.length; ++step )
               {
                  if ( slot == LEVEL_STEPS[ step ] && MainGame.levelUnlocked[ step ] )
                  {
                     return 42;
                  }
               }
            }
            for ( int other = 0; other < GameData.slots.length; ++other )
            {
               if ( GameData.challengesLeft( other ) != 0 )
               {
                  return -2;
               }
            }
            return 49;
         }
         if ( screen == 49 )
         {
            return -2;
         }
         if ( screen == 50 )
         {
            return 5;
         }
         if ( screen == 42 )
         {
            for ( int other = 0; other < GameData.slots.length; ++other )
            {
               if ( GameData.challengesLeft( other ) != 0 )
               {
                  return -2;
               }
            }
            return 49;
         }
         if ( screen == 48 )
         {
            if ( Menu.items[ index ][ 0 ] == 249 )
            {
               return -30;
            }
            return -31;
         }
         // Screens 28 and 21 share the music and sound rows handled in the else branch below.
         if ( screen != 28 && screen != 21 )
         {
            if ( screen == 29 )
            {
               if ( Menu.items[ index ][ 0 ] == 249 )
               {
                  return -17;
               }
               return -21;
            }
            if ( screen == 10 )
            {
               switch ( Menu.items[ index ][ 0 ] )
               {
                  case 144:
                     return -3;
                  case 145:
                     return 11;
                  case 146:
                     // With no stored replay (recordIndex -1) the choice goes straight to screen
                     // 12. Otherwise screen 15 asks first, and its yes runs -5, which clears the
                     // replay.
                     if ( GameData.recordIndex == -1 )
                     {
                        return 12;
                     }
                     return 15;
                  case 147:
                     return 14;
                  default:
                     break;
               }
            }
            else
            {
               if ( screen == 12 )
               {
                  return 13;
               }
               if ( screen == 13 )
               {
                  return -6;
               }
               if ( screen == 14 )
               {
                  return -21;
               }
               if ( screen == 15 )
               {
                  if ( Menu.items[ index ][ 0 ] == 249 )
                  {
                     return -5;
                  }
                  return -21;
               }
               // Screens 11, 30, 44, 45, 16 and 31 have no rule here and end at -22.
               if ( screen != 11 && screen != 30 && screen != 44 && screen != 45 && screen != 16 && screen != 31 )
               {
                  if ( screen == 39 )
                  {
                     // Screen 39 uses the same lock test as openScreen for 40 and 41: screen 41
                     // for a locked level and 40 otherwise.
                     if ( MainGame.unlockLevel != 1 && !MainGame.levelUnlocked[ Menu.selected ] )
                     {
                        return 41;
                     }
                     return 40;
                  }
                  if ( screen == 41 )
                  {
                     if ( Menu.items[ index ][ 0 ] == 249 )
                     {
                        return -29;
                     }
                     return -21;
                  }
                  // Of the remaining screens only 56 has a rule, which leads back to the main
                  // screen.
                  if ( screen != 17 && screen != 46 && screen != 36 && screen == 56 )
                  {
                     return SCREEN_MAIN;
                  }
               }
            }
         }
         else
         {
            switch ( Menu.items[ index ][ 0 ] )
            {
               case 244:
               case 245:
               case 246:
               case 247:
                  return -16;
               case 248:
                  return 29;
               default:
                  break;
            }
         }
      }
      return -22;
   }

   public final void commandAction( Command command, Displayable displayable )
   {
   }

   // replaces the PLTE chunk of the PNG data with the given chunk bytes
   public static byte[] replaceChunk( byte[] byteArray, byte[] chunk )
   {
      // Finds the first match of the four type bytes. When there is none, typeOffset stays 37 and
      // the chunk is taken to start at 33.
      int typeOffset = 37;
      for ( int offset = 0; offset < byteArray.length - 4; ++offset )
      {
         if ( byteArray[offset] == 80 &&
                 byteArray[offset + 1] == 76 &&
                 byteArray[offset + 2] == 84 &&
                 byteArray[offset + 3] == 69 )
         {
            typeOffset = offset;
            break;
         }
      }
      // A PNG chunk is a 4-byte big-endian length, the 4 type bytes, the data and a 4-byte CRC.
      // The length field therefore sits 4 bytes before the type, and the whole chunk spans length
      // + 12 bytes.
      int chunkStart = typeOffset - 4;
      int chunkLength = (byteArray[chunkStart] & 0xff) << 24 | (byteArray[chunkStart + 1] & 0xff) << 16
              | (byteArray[chunkStart + 2] & 0xff) << 8 | byteArray[chunkStart + 3] & 0xff;
      chunkLength += 12;
      // A 200-byte file whose chunk holds 12 data bytes (24 bytes in all), given a 30-byte
      // replacement, becomes 200 - 24 + 30 = 206 bytes: the prefix, the new chunk, then the rest.
      byte[] result = new byte[(byteArray.length - chunkLength) + chunk.length];
      System.arraycopy( byteArray, 0, result, 0, chunkStart );
      // The new chunk is copied as is, so it must already carry its own length, type and CRC.
      System.arraycopy( chunk, 0, result, chunkStart, chunk.length );
      System.arraycopy( byteArray, chunkStart + chunkLength, result, chunkStart + chunk.length, byteArray.length - (chunkStart + chunkLength) );
      return result;
   }

   /**
    * Reads one of three slots of the PGR record store, stored as record id recordId + 1 because
    * record store ids start at 1: RMS_SOUND is record 1 and RMS_GAME record 3. A missing or empty
    * record leaves the current values untouched. The field order must match saveRecord exactly,
    * and a record shorter than expected throws part-way, after earlier fields were already
    * overwritten.
    */
   private static void loadRecord( int recordId )
   {
      String storeName = "PGR";
      int type = recordId;
      RecordStore recordStore = null;

      try
      {
         byte[] record;

         // openRecordStore with true creates the store when it does not exist, so a first run sees
         // zero records and skips reading.
         if ( (recordStore = RecordStore.openRecordStore( storeName, true )).getNumRecords() > recordId &&
                 (record = recordStore.getRecord( recordId + 1 )) != null && record.length > 0 )
         {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream( record );
            DataInputStream dataInputStream = new DataInputStream( byteArrayInputStream );

            if ( type == RMS_SOUND )
            {
               MainGame.soundEnabled = dataInputStream.readBoolean();
            }
            else if ( type == RMS_SETTINGS )
            {
               // Three bytes per menu, in the order lastSelected, lastScroll, lastVisible.
               for ( int item = 0; item < Menu.lastSelected.length; ++item )
               {
                  Menu.lastSelected[item] = dataInputStream.readByte();
                  Menu.lastScroll[item] = dataInputStream.readByte();
                  Menu.lastVisible[item] = dataInputStream.readByte();
               }
               for ( int row = 0; row < GameData.slots.length; ++row )
               {
                  for ( int col = 0; col < GameData.slots[row].length; ++col )
                  {
                     GameData.slotState[row][col] = dataInputStream.readByte();
                     GameData.slotValues[row][col] = dataInputStream.readInt();
                  }
               }
               GameData.unlockMask = dataInputStream.readInt();
               for ( int item = 0; item < GameData.careerStats.length; ++item )
               {
                  GameData.careerStats[ item ] = dataInputStream.readInt();
               }
               for ( int item = 0; item < GameData.stats.length; ++item )
               {
                  GameData.stats[ item ] = dataInputStream.readInt();
               }
               for ( int item = 0; item < GameData.costs.length; ++item )
               {
                  GameData.costs[ item ] = dataInputStream.readInt();
               }
               for ( int item = 0; item < GameData.bonuses.length; ++item )
               {
                  GameData.bonuses[ item ] = dataInputStream.readInt();
               }
               GameData.selectedRow = dataInputStream.readByte();
               GameData.selectedCol = dataInputStream.readByte();
               for ( int item = 0; item < GameData.bestLapTimes.length; ++item )
               {
                  GameData.bestLapTimes[ item ] = dataInputStream.readInt();
                  GameData.bestLapCars[ item ] = dataInputStream.readInt();
               }
               for ( int item = 0; item < MainGame.levelUnlocked.length; ++item )
               {
                  MainGame.levelUnlocked[ item ] = dataInputStream.readBoolean();
               }
            }
            else if ( type == RMS_GAME )
            {
               // Replay slot: an int length, the bytes, the flag, the index and the name. A saved
               // length of 0 gives an empty array rather than null.
               GameData.recordData = new byte[dataInputStream.readInt()];
               dataInputStream.readFully( GameData.recordData );
               GameData.recordFlag = dataInputStream.readBoolean();
               GameData.recordIndex = dataInputStream.readByte();
               GameData.recordName = dataInputStream.readUTF();
            }

            dataInputStream.close();
            byteArrayInputStream.close();
         }

         recordStore.closeRecordStore();
         return;
      }
      catch ( Exception ex )
      {
         ex.printStackTrace();
         System.out.println( new StringBuffer().append( "loadRMS(" ).append( recordId ).append( ") :: " ).append( ex ).toString() );
         try
         {
            if ( recordStore != null )
            {
               recordStore.closeRecordStore();
            }
         }
         catch ( Exception closeError )
         {
         }
         return;
      }
   }

   /**
    * Serialises one slot in the field order loadRecord reads and writes it to record recordId + 1;
    * any failure is printed and returns false. The bytes are fully built before the store is
    * written.
    */
   public static boolean saveRecord( int recordId )
   {
      String storeName = "PGR";
      int type = recordId;

      try
      {
         RecordStore recordStore = RecordStore.openRecordStore( storeName, true );
         final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
         final DataOutputStream dataOutputStream = new DataOutputStream( byteArrayOutputStream );

         if ( type == RMS_SOUND )
         {
            dataOutputStream.writeBoolean( MainGame.soundEnabled );
         }
         else if ( type == RMS_SETTINGS )
         {
            for ( int item = 0; item < Menu.lastSelected.length; ++item )
            {
               dataOutputStream.writeByte( Menu.lastSelected[item] );
               dataOutputStream.writeByte( Menu.lastScroll[item] );
               dataOutputStream.writeByte( Menu.lastVisible[item] );
            }
            for ( int row = 0; row < GameData.slots.length; ++row )
            {
               for ( int col = 0; col < GameData.slots[row].length; ++col )
               {
                  dataOutputStream.writeByte( GameData.slotState[row][col] );
                  dataOutputStream.writeInt( GameData.slotValues[row][col] );
               }
            }
            dataOutputStream.writeInt( GameData.unlockMask );

            int[] array = GameData.careerStats;
            for ( int item = 0; item < array.length; ++item )
            {
               dataOutputStream.writeInt( array[ item ] );
            }
            for ( int item = 0; item < GameData.stats.length; ++item )
            {
               dataOutputStream.writeInt( GameData.stats[ item ] );
            }
            for ( int item = 0; item < GameData.costs.length; ++item )
            {
               dataOutputStream.writeInt( GameData.costs[ item ] );
            }
            for ( int item = 0; item < GameData.bonuses.length; ++item )
            {
               dataOutputStream.writeInt( GameData.bonuses[ item ] );
            }
            dataOutputStream.writeByte( GameData.selectedRow );
            dataOutputStream.writeByte( GameData.selectedCol );
            for ( int item = 0; item < GameData.bestLapTimes.length; ++item )
            {
               dataOutputStream.writeInt( GameData.bestLapTimes[ item ] );
               dataOutputStream.writeInt( GameData.bestLapCars[ item ] );
            }
            for ( int item = 0; item < MainGame.levelUnlocked.length; ++item )
            {
               dataOutputStream.writeBoolean( MainGame.levelUnlocked[ item ] );
            }
         }
         else if ( type == RMS_GAME )
         {
            if ( GameData.recordData == null )
            {
               dataOutputStream.writeInt( 0 );
            }
            else
            {
               dataOutputStream.writeInt( GameData.recordData.length );
               dataOutputStream.write( GameData.recordData );
            }
            dataOutputStream.writeBoolean( GameData.recordFlag );
            dataOutputStream.writeByte( GameData.recordIndex );
            dataOutputStream.writeUTF( GameData.recordName );
         }

         final byte[] byteArray = byteArrayOutputStream.toByteArray();
         dataOutputStream.close();
         byteArrayOutputStream.close();

         // Record ids are assigned in order, so missing lower slots are first added as empty
         // records. Saving RMS_GAME into an empty store adds empty records 1 and 2, then the data
         // as record 3.
         if ( recordStore.getNumRecords() <= recordId )
         {
            for ( int counter = recordStore.getNumRecords(); counter < recordId; ++counter )
            {
               recordStore.addRecord( new byte[0], 0, 0 );
            }
            recordStore.addRecord( byteArray, 0, byteArray.length );
         }
         else
         {
            recordStore.setRecord( recordId + 1, byteArray, 0, byteArray.length );
         }

         recordStore.closeRecordStore();

         return true;
      }
      catch ( Exception ex )
      {
         ex.printStackTrace();
         System.out.println( new StringBuffer().append( "saveRMS(" ).append( recordId ).append( ") :: " ).append( ex ).toString() );
         return false;
      }
   }

   /**
    * Empties the slot instead of deleting the record, so the ids of later slots stay the same;
    * loadRecord skips an empty record.
    */
   private static void deleteRecord( int recordId )
   {
      String storeName = "PGR";
      try
      {
         RecordStore recordStore;

         if ( (recordStore = RecordStore.openRecordStore( storeName, true )).getNumRecords() > recordId )
         {
            recordStore.setRecord( recordId + 1, new byte[0], 0, 0 );
         }
         recordStore.closeRecordStore();
         return;
      }
      catch ( Exception ex )
      {
         System.out.println( new StringBuffer().append( "deleteRMS(" ).append( storeName ).append( ") :: " ).append( ex ).toString() );
         return;
      }
   }

   /**
    * Reads an int count followed by that many UTF strings. The array is replaced before the
    * strings are read, so a file cut short leaves null entries after the last string read. A
    * resource that cannot be opened fails on the count and leaves the old texts in place.
    */
   private static void loadText( String fileName )
   {
      DataInputStream dataInputStream = null;
      try
      {
         InputStream inputStream = MainGame.instance.getClass().getResourceAsStream( fileName );
         MainGame.texts = new String[(dataInputStream = new DataInputStream( inputStream )).readInt()];
         for ( int line = 0; line < MainGame.texts.length; ++line )
         {
            MainGame.texts[line] = dataInputStream.readUTF();
         }
      }
      catch ( Exception ex )
      {
         System.out.println( new StringBuffer().append( "initText(" ).append( fileName ).append( ") :: " ).append( ex ).toString() );
      }
      try
      {
         if ( dataInputStream != null )
         {
            dataInputStream.close();
         }
         return;
      }
      catch ( Exception ex )
      {
         return;
      }
   }

   /**
    * An id at or past the end of the table returns "No text: " plus the id, e.g. "No text: 300",
    * instead of throwing.
    */
   public static String getText( int textId )
   {
      if ( textId < MainGame.texts.length )
      {
         return MainGame.texts[textId];
      }
      return new StringBuffer().append( "No text: " ).append( textId ).toString();
   }

   /**
    * Each value replaces the next %U from the left: "Lap %U of %U" with {"2", "5"} becomes "Lap 2
    * of 5". Values beyond the last marker change nothing.
    */
   public static String formatText( int textId, String[] values )
   {
      String string = new String( getText( textId ) );
      for ( int value = 0; value < values.length; ++value )
      {
         string = replaceFirst( string, "%U", values[value] );
      }
      return string;
   }

   public static String formatTextOne( int textId, String value )
   {
      return replaceFirst( new String( getText( textId ) ), "%U", value );
   }

   /**
    * Replaces only the first match and returns the input itself when there is none.
    */
   private static String replaceFirst( String string, String pattern, String replacement )
   {
      String result = null;
      int position = 0;
      if ( ( position = string.indexOf( pattern ) ) != -1 )
      {
         result = new StringBuffer().append( string.substring( 0, position ) ).append( replacement ).append( string.substring( position + pattern.length() ) ).toString();
      }
      else
      {
         result = string;
      }
      return result;
   }

   /**
    * The array holds pairs: a key at an even index and its value right after it. With {'a', 'b'},
    * the code of 'a' returns 'b'. Only even positions are compared, and a code not found gives -1.
    */
   public static int lookupCharCode( char[] charArray, int code )
   {
      for ( int pair = 0; pair < charArray.length; pair += 2 )
      {
         if ( code == charArray[pair] )
         {
            return charArray[pair + 1];
         }
      }
      return -1;
   }

   /**
    * Splits text into lines no wider than maxWidth in the given font. A line grows one wrap point
    * at a time (see findWrapPoint) until the next piece would be too wide, a newline is reached or
    * the text ends. Lines are trimmed, a newline ends its line and is consumed, and a single word
    * wider than the line is cut at its widest prefix that fits.
    */
   public static String[] wrapText( String string, int maxWidth, int fontId )
   {
      Vector vector = new Vector();
      int start = 0;
      int length = string.length();
      String line = null;
      int end;

      do
      {
         end = start;
         // newline is the next line break at or after the line start, or -1 if there is none; a
         // wrap point past it is pulled back to it.
         int newline = string.indexOf( 10, end );

         do
         {
            int previousEnd = end;
            String previousLine = line;

            end = findWrapPoint( string, end );
            if ( newline > -1 && newline < end )
            {
               end = newline;
            }
            line = string.substring( start, end ).trim();
            // Too wide: if this is the first piece of the line the word is cut; otherwise the line
            // returns to the previous wrap point and its text.
            if ( measureText( fontId, line ) > maxWidth )
            {
               if ( previousEnd == start )
               {
                  // a single word is too wide: cut it to the widest part that fits
                  int cut = line.length() - 1;
                  while ( true )
                  {
                     // A word whose first character alone is too wide is kept whole rather than
                     // cut to nothing.
                     if ( cut <= 0 )
                     {
                        break;
                     }
                     String part = line.substring( 0, cut );
                     if ( measureText( fontId, part ) <= maxWidth )
                     {
                        end = previousEnd + cut;
                        line = part;
                        break;
                     }
                     cut--;
                  }
                  break;
               }
               end = previousEnd;
               line = previousLine;
               break;
            }

            // The newline itself is skipped so the next line starts after it: "a\nb" gives "a" and
            // "b".
            if ( end == newline )
            {
               ++end;
               break;
            }
         }
         while ( end < length );

         vector.addElement( line );
         start = end;
      }
      while ( end < length );

      String[] lines = new String[vector.size()];
      vector.copyInto( lines );
      return lines;
   }

   /**
    * Returns the end of the next breakable piece from startPosition: just past the next space,
    * which stays with the word and is trimmed later, or the end of the text. A wide character ends
    * the piece just before itself, and a wide character at the start makes a piece of one
    * character.
    */
   private static int findWrapPoint( String theText, int startPosition )
   {
      if ( isWideChar( theText.charAt( startPosition ) ) )
      {
         return startPosition + 1;
      }

      int index;
      while ( ( index = theText.indexOf( 32, startPosition ) ) == 0 )
      {
         ++startPosition;
      }

      int white = index;
      if ( index == -1 )
      {
         white = theText.length();
      }
      else
      {
         ++white;
      }
      for ( int i = startPosition + 1; i < white; ++i )
      {
         if ( isWideChar( theText.charAt( i ) ) )
         {
            return i;
         }
      }

      return white;
   }

   /**
    * Characters from 0x2E80 up to 0xAC00, from 0xF900 up to 0xFB00 and from 0xFF00 up to 0xFFE0
    * (upper bounds excluded) count as wide, so text in those ranges can wrap between any two
    * characters.
    */
   private static boolean isWideChar( int character )
   {
      if ( character >= 11904 && character < 44032 || character >= 63744 && character < 64256 || character >= 65280 && character < 65504 )
      {
         return true;
      }
      return false;
   }

   /**
    * Reads a MIDlet property from the application descriptor or manifest, trimmed; null when it is
    * absent.
    */
   public static String getAppProperty2( String key )
   {
      String value;
      if ( (value = MainGame.midlet.getAppProperty( key )) != null )
      {
         return value.trim();
      }
      return null;
   }

   /**
    * Java's % keeps the sign of nextInt, so the result lies between -(bound - 1) and bound - 1; a
    * bound of 10 can give -7.
    */
   public static int randomInt( int bound )
   {
      return MainGame.random.nextInt() % bound;
   }

   /**
    * Range 0 to bound - 1: the remainder is already smaller than bound in size, so Math.abs is
    * applied to a value that cannot be the minimum int.
    */
   public static int randomPositive( int bound )
   {
      return Math.abs( MainGame.random.nextInt() % bound );
   }

   /**
    * Draws the ring of log lines oldest first: logIndex is the next slot logDebug will overwrite,
    * so reading from it and wrapping round starts at the oldest line. Each line gets a white box
    * and black text in the small plain system font, and the caller's font is restored afterwards.
    */
   private static void drawLog( Graphics graphics )
   {
      if ( MainGame.logLines == null )
      {
         return;
      }

      final Font defaultFont = graphics.getFont();

      final Font systemFont = Font.getFont( 0, 0, 8 );
      graphics.setFont( systemFont );
      // The clip is opened to the full screen, so a clip left by the menu or the race does not
      // hide the log.
      graphics.setClip( 0, 0, MainGame.screenWidth, MainGame.screenHeight );
      int y = 5;
      int index = MainGame.logIndex;

      for ( int line = 0; line < MainGame.logLines.length; ++line )
      {
         String string;
         if ( ( string = MainGame.logLines[index] ) != null )
         {
            graphics.setColor( 0xFFFFFF );
            graphics.fillRect( 2, y - 1, systemFont.stringWidth( string ) + 2, systemFont.getHeight() + 2 );
            graphics.setColor( 0 );
            graphics.drawString( string, 5, y, 20 );
            y += graphics.getFont().getHeight();
         }
         if ( ++index == MainGame.logLines.length )
         {
            index = 0;
         }
      }
      graphics.setFont( defaultFont );
   }

   /**
    * Prints the message and stores it in the on-screen log ring. The ring is created on first use
    * with as many slots as small-font rows fit on the screen: 320 px with a 13 px font gives 320 /
    * 15 = 21. Long messages are split into pieces narrower than screenWidth - 4, and each piece
    * takes a slot, pushing out the oldest.
    */
   private static void logDebug( String string, boolean repaint )
   {
      if ( string == null )
      {
         string = "(null)";
      }
      System.out.println( new StringBuffer().append( "DEBUG> " ).append( string ).toString() );

      final Font systemFont = Font.getFont( 0, 0, 8 );

      if ( MainGame.logLines == null )
      {
         MainGame.logLines = new String[MainGame.screenHeight / (systemFont.getHeight() + 2)];
      }

      while ( string.length() > 0 )
      {
         int count = 0;
         // Counts the characters of the longest prefix that stays narrower than the limit.
         while ( count < string.length() && systemFont.stringWidth( string.substring( 0, count + 1 ) ) < MainGame.screenWidth - 4 )
         {
            ++count;
         }
         MainGame.logLines[MainGame.logIndex] = string.substring( 0, count );
         MainGame.logIndex = (MainGame.logIndex + 1) % MainGame.logLines.length;

         string = string.substring( count );
      }
      if ( repaint )
      {
         MainGame.repaintCanvas();
      }
   }

   /**
    * Pushes the rectangle onto clipStack as four ints and applies it; the 40-int stack holds ten
    * rectangles.
    */
   public static void pushClip( Graphics graphics, int x, int y, int width, int height )
   {
      MainGame.clipStack[MainGame.clipDepth] = x;
      MainGame.clipStack[MainGame.clipDepth + 1] = y;
      MainGame.clipStack[MainGame.clipDepth + 2] = width;
      MainGame.clipStack[MainGame.clipDepth + 3] = height;
      MainGame.clipDepth += 4;
      graphics.setClip( x, y, width, height );
   }

   /**
    * Pushes and applies the overlap of the rectangle with the top of the stack, which must not be
    * empty. Top (0, 0, 100, 100) with (80, 90, 50, 50) gives (80, 90, 20, 10). Rectangles that do
    * not overlap give a zero or negative width or height.
    */
   public static void intersectClip( Graphics graphics, int x, int y, int width, int height )
   {
      final int top = MainGame.clipDepth - 4;
      final int clipX = MainGame.clipStack[top];
      final int clipY = MainGame.clipStack[top + 1];
      final int clipWidth = MainGame.clipStack[top + 2];
      final int clipHeight = MainGame.clipStack[top + 3];
      final int newX = x < clipX ? clipX : x;
      final int newY = y < clipY ? clipY : y;
      final int maxX = clipX + clipWidth;
      final int newRightX = (x + width) > maxX ? maxX : x + width;
      final int newWidth = newRightX - newX;
      final int maxBotY = clipY + clipHeight;
      final int newBotY = (y + height) > maxBotY ? maxBotY : y + height;
      final int newHeight = newBotY - newY;

      MainGame.clipStack[MainGame.clipDepth] = newX;
      MainGame.clipStack[MainGame.clipDepth + 1] = newY;
      MainGame.clipStack[MainGame.clipDepth + 2] = newWidth;
      MainGame.clipStack[MainGame.clipDepth + 3] = newHeight;
      MainGame.clipDepth += 4;
      graphics.setClip( newX, newY, newWidth, newHeight );
   }

   /**
    * Removes the top rectangle and re-applies the one below it. With three on the stack (depth
    * 12), depth drops to 4, the second rectangle is applied and depth ends at 8. With one
    * rectangle or none left, the clip returns to the full screen and the stack is emptied.
    */
   public static void popClip( Graphics graphics )
   {
      if ( MainGame.clipDepth > 4 )
      {
         MainGame.clipDepth -= 8;
         graphics.setClip( MainGame.clipStack[MainGame.clipDepth], MainGame.clipStack[MainGame.clipDepth + 1],
                 MainGame.clipStack[MainGame.clipDepth + 2], MainGame.clipStack[MainGame.clipDepth + 3] );
         MainGame.clipDepth += 4;
         return;
      }
      graphics.setClip( 0, 0, MainGame.screenWidth, MainGame.screenHeight );
      MainGame.clipDepth = 0;
   }

   /**
    * Removes the top rectangle like popClip but leaves the Graphics clip as it is.
    */
   public static void discardClip()
   {
      if ( MainGame.clipDepth > 4 )
      {
         MainGame.clipDepth -= 4;
         return;
      }
      MainGame.clipDepth = 0;
   }

   /**
    * Empties the stack and pushes the full screen as its base, which intersectClip can then
    * narrow.
    */
   public static void resetClip( Graphics graphics )
   {
      MainGame.clipDepth = 0;
      pushClip( graphics, 0, 0, MainGame.screenWidth, MainGame.screenHeight );
   }

   /**
    * True while any key in mask is down; keysHeld bits are set on press and cleared on release.
    */
   public static boolean isKeyHeld( int mask )
   {
      if ( (MainGame.keysHeld & mask) != 0 )
      {
         return true;
      }
      return false;
   }

   /**
    * Presses stay latched in keysPressed until consumed. A match on any bit in mask clears every
    * latched press, not just the matched bits, so other presses from the same frame are dropped
    * too.
    */
   public static boolean consumeKeyPress( int mask )
   {
      if ( (MainGame.keysPressed & mask) != 0 )
      {
         MainGame.keysPressed = 0;
         return true;
      }
      return false;
   }

   private static boolean consumeAnyKey()
   {
      if ( MainGame.keysPressed != 0 )
      {
         MainGame.keysPressed = 0;
         return true;
      }
      return false;
   }

   public static void clearKeys()
   {
      MainGame.keysHeld = 0;
      MainGame.keysPressed = 0;
   }

   /**
    * Runs on the event thread. mapKey turns the key code into action bits, which are set both as
    * held and as a latched press, and the raw code is appended to keyBuffer for the cheat
    * sequences.
    */
   public final void keyPressed( int keyCode )
   {
      try
      {
         int mapped = mapKey( keyCode );
         MainGame.keysHeld |= mapped;
         MainGame.keysPressed |= mapped;

         boolean partialMatch = false;

         MainGame.keyBuffer.append( (char) keyCode );

         String string = MainGame.keyBuffer.toString();
         // A full match stores the cheat index for consumeCheat; the buffer is kept only while it
         // is still the start of some sequence.
         for ( int cheat = 0; cheat < MainGame.cheatCodes.length; ++cheat )
         {
            if ( string.equals( MainGame.cheatCodes[cheat] ) )
            {
               MainGame.matchedCheat = cheat;
            }
            else if ( MainGame.cheatCodes[cheat].startsWith( string ) )
            {
               partialMatch = true;
            }
         }
         if ( !partialMatch )
         {
            // With the eight-character sequences here, the buffer never passes 8 characters while
            // it matches, so delete(0, 8) empties it. The key that broke the sequence is dropped
            // too, so a new sequence starts with the next key.
            MainGame.keyBuffer.delete( 0, 8 );
         }
         return;
      }
      catch ( Exception ex )
      {
         ex.printStackTrace();
         logDebug( new StringBuffer().append( "Ex in keyPressed: " ).append( ex.toString() ).toString(), true );
         return;
      }
   }

   /**
    * Clears only the held bits; a latched press stays until consumed, so a tap shorter than a
    * frame is still seen by tick.
    */
   public final void keyReleased( int keyCode )
   {
      try
      {
         int mapped = mapKey( keyCode );
         MainGame.keysHeld &= ~mapped;
         return;
      }
      catch ( Exception ex )
      {
         ex.printStackTrace();
         logDebug( new StringBuffer().append( "Ex in keyReleased: " ).append( ex.toString() ).toString(), true );
         return;
      }
   }

   /**
    * Reports a matched cheat once, then resets matchedCheat to -1.
    */
   public static boolean consumeCheat( int cheat )
   {
      if ( MainGame.matchedCheat == cheat )
      {
         MainGame.matchedCheat = -1;
         return true;
      }
      return false;
   }

   public static void repaintCanvas()
   {
      Screen.requestRepaint();
   }

   /**
    * Handles the paused flag on the game thread. The reload state ignores it. Otherwise latched
    * keys are dropped, and outside the message screen event 6 is sent. Once the branding pages
    * have started and texts exist, the current state is saved in resumeState and the message
    * screen is shown until a key is pressed.
    */
   private static void checkPause()
   {
      MainGame.paused = false;
      if ( MainGame.state == STATE_RELOAD )
      {
         return;
      }
      clearKeys();
      if ( MainGame.state != STATE_MESSAGE )
      {
         Screen.sendEvent( 6 );
         if ( MainGame.loaded && MainGame.texts != null )
         {
            MainGame.resumeState = MainGame.state;
            MainGame.state = STATE_MESSAGE;
         }
      }
   }

   private static void stopRunning()
   {
      MainGame.running = false;
   }

   /**
    * Loads a whole resource pack into memory, replacing the previous one, and returns at once if
    * that pack is already loaded. The pack starts with a short header size and a short entry
    * count, then a UTF name, an int offset and an int size per entry. The entry data follows and
    * is read back to back in table order, so the sizes must add up in that order.
    */
   public static void loadResourceFile( String fileName )
   {
      try
      {
         if ( MainGame.currentResource.equals( fileName ) )
         {
            return;
         }

         MainGame.resourceNames = null;
         MainGame.resourceData = null;
         MainGame.currentResource = fileName;
         MainGame.resourceNames = null;

         InputStream inputStream = GameMidlet.app.getClass().getResourceAsStream( MainGame.currentResource );
         DataInputStream dataInputStream;

         short headerSize = (dataInputStream = new DataInputStream( inputStream )).readShort();
         short count;
         MainGame.resourceNames = new String[count = dataInputStream.readShort()];

         int[] offsets = new int[count];
         int[] sizes = new int[count];
         for ( int entry = 0; entry < count; ++entry )
         {
            MainGame.resourceNames[entry] = dataInputStream.readUTF();
            offsets[entry] = dataInputStream.readInt() + headerSize;
            sizes[entry] = dataInputStream.readInt();
         }

         MainGame.resourceData = new byte[MainGame.resourceNames.length][];
         for ( int entry = 0; entry < MainGame.resourceNames.length; ++entry )
         {
            MainGame.resourceData[entry] = new byte[sizes[entry]];
            dataInputStream.readFully( MainGame.resourceData[entry] );
         }
         dataInputStream.close();
         return;
      }
      catch ( Exception ex )
      {
         System.out.println( new StringBuffer().append( "initResource(" ).append( fileName ).append( ") :: Exception " ).append( ex ).toString() );
         return;
      }
   }

   /**
    * Returns the bytes of a named resource, from the loaded pack first and otherwise from the JAR
    * path "/name", read a byte at a time. Any failure gives null. During start-up (initializing)
    * no loading progress is reported.
    */
   public static byte[] readResource( String resourceName )
   {
      try
      {
         if ( !MainGame.initializing )
         {
            Menu.updateLoading();
         }

         for ( int a = 0; a < resourceNames.length; a++ )
         {
            if ( resourceName.equals( resourceNames[a] ) )
            {
               return resourceData[a];
            }
         }

         DataInputStream is = new DataInputStream( GameMidlet.app.getClass().getResourceAsStream( new StringBuffer().append( "/" ).append( resourceName ).toString() ) );
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         int ch;

         while ( (ch = is.read()) != -1 )
         {
            bos.write( ch );
         }
         is.close();
         return bos.toByteArray();
      }
      catch ( Exception ex )
      {
         ex.printStackTrace();
         System.out.println( new StringBuffer().append( "getResource(" ).append( resourceName ).append( ") :: Exception " ).append( ex ).toString() );
         return null;
      }
   }

   /**
    * The same lookup as readResource, but it returns a stream: pack entries are read from memory,
    * others straight from the JAR, and a missing JAR resource gives null.
    */
   public static DataInputStream openResourceStream( String name ) throws Exception
   {
      for ( int a = 0; a < resourceNames.length; a++ )
      {
         if ( name.equals( resourceNames[a] ) )
         {
            return new DataInputStream( new ByteArrayInputStream( resourceData[a] ) );
         }
      }

      final InputStream resourceAsStream;
      if ( ( resourceAsStream = GameMidlet.app.getClass().getResourceAsStream( new StringBuffer().append( "/" ).append( name ).toString() ) ) == null )
      {
         return null;
      }

      return new DataInputStream( resourceAsStream );
   }

   /**
    * Sets up font slot fontId. When the slot uses a system font, only metrics are copied from the
    * tables filled in the static block. Otherwise the bitmap font is built once from the .bft and
    * .png files named through Screen.bitmapIndex, and later calls return at once.
    */
   private static void initFont( int fontId )
   {
      fontLoaded[fontId] = true;

      // system font: only metrics are needed
      if ( !Screen.useBitmapFonts && Screen.fontModes[fontId] != 0 )
      {
         // fontStyles keeps two ints per slot, a face index and then a colour (see
         // drawSystemText). The width of 'W' serves as the slot's space width.
         int assignedFace = Screen.fontStyles[(fontId << 1) + 0];
         fontHeights[fontId] = fontAscents[assignedFace];
         fontMaxHeights[fontId] = fontLineSpacings[assignedFace];
         spaceWidths[fontId] = Screen.fonts[assignedFace].charWidth( 'W' );
         return;
      }

      if ( glyphs[fontId] != null )
      {
         return;
      }

      try
      {
         final int bitmapOffs = Screen.bitmapIndex[(fontId << 1) + 0];

         byte[] bftData = readResource( new StringBuffer().append( Screen.fontFileNames[bitmapOffs] ).append( ".bft" ).toString() );

         final DataInputStream dis = new DataInputStream( new ByteArrayInputStream( bftData ) );

         // .bft layout: glyph spacing, space width, height and extra height bytes, a char count
         // byte, the characters as a UTF string, one width byte per glyph, then x and y shorts per
         // glyph.
         glyphSpacing[fontId] = dis.readByte();
         spaceWidths[fontId] = dis.readByte();
         fontHeights[fontId] = dis.readByte();

         byte extraHeight = dis.readByte();
         // The line height is the glyph height plus the extra height: 10 + 2 gives 12.
         fontMaxHeights[fontId] = fontHeights[fontId] + extraHeight;

         byte charCount = dis.readByte();

         final String charMap = dis.readUTF();
         glyphChars[fontId] = charMap.toCharArray();

         byte[] charWidth = new byte[charCount];
         final short[] coords = new short[ charCount << 1 /* x, y */ ];

         for ( int a = 0; a < charCount; a++ )
         {
            charWidth[a] = dis.readByte();
         }

         for ( int a = 0; a < (charCount << 1); a++ )
         {
            coords[a] = dis.readShort();
         }

         String pngName;
         byte[] pngData = readResource( pngName = new StringBuffer().append( Screen.fontFileNames[bitmapOffs] ).append( ".png" ).toString() );

         PixelImage charImage = null;

         // no separate bitmap defined, use the png that belongs to the bft
         if ( Screen.bitmapIndex[(fontId << 1) + 1] == -1 )
         {
            new StringBuffer().append( "font " ).append( pngName ).toString();
            charImage = new PixelImage( pngData );
         }

         final PixelImage[] charSet = new PixelImage[ charCount ];

         for ( int a = 0; a < charSet.length; a++ )
         {
            byte glyphWidth = charWidth[a];
            short glyphX = coords[ a << 1 ];
            short glyphY = coords[ (a << 1) + 1 ];
            // Each glyph is a region of the sheet, glyph-width by font-height, at its x and y.
            charSet[a] = new PixelImage( charImage, glyphX, glyphY, glyphWidth, fontHeights[fontId] );
         }

         glyphs[fontId] = charSet;
         dis.close();
         return;
      }
      catch ( Exception e )
      {
         e.printStackTrace();
         logDebug( new StringBuffer().append( "exception loading font " ).append( fontId ).append( ": " ).append( e.toString() ).toString(), false );
         return;
      }
   }

   /**
    * Allocates the scale buffer of each glyph used by text that has none yet. Characters without a
    * glyph are skipped, and so is everything for system-font slots, where glyphIndex gives -1.
    */
   public static void preloadGlyphs( int fontIndex, String text )
   {
      int length = text.length();
      for ( int i = 0; i < length; i++ )
      {
         int glyph;
         PixelImage img;

         if ( (glyph = glyphIndex( fontIndex, text.charAt( i ) )) >= 0 && !(img = glyphs[fontIndex][glyph]).hasScaleBuffer() )
         {
            img.allocateScaleBuffer();
         }
      }
   }

   /**
    * Linear search of the slot's character string; -1 for system-font slots or characters not in
    * the font. Slot 3 draws a capital O with the zero glyph.
    */
   private static int glyphIndex( int fontId, char charNum )
   {
      if ( !Screen.useBitmapFonts && (Screen.fontModes[fontId] != 0) )
      {
         return -1;
      }

      if ( ( fontId == 3 ) && ( charNum == 'O' ) )
      {
         return glyphIndex( 3, '0' );
      }

      for ( int a = 0; a < glyphChars[fontId].length; a++ )
      {
         if ( charNum == glyphChars[fontId][a] )
         {
            return a;
         }
      }

      return -1;
   }

   /**
    * Width in pixels; a slot with mode -1 uses the default system font. For bitmap fonts each
    * glyph adds its width plus the spacing, and each space or missing character adds half the
    * space width; one spacing is taken off the end. Glyphs 5 and 6 wide with spacing 1 give 6 + 7
    * - 1 = 12.
    */
   public static int measureText( int fontIndex, String theText )
   {
      if ( fontModes[fontIndex] == -1 )
      {
         return Font.getDefaultFont().stringWidth( theText );
      }

      if ( useBitmapFonts || fontModes[ fontIndex ] == 0 )
      {
         final char[] theString = theText.toCharArray();
         int size = 0;
         char thisChar = 0;

         for ( int a = 0; a < theString.length; a++ )
         {
            int index = 0;
            if ( ( thisChar = theString[a] ) == ' ' || ( index = glyphIndex( fontIndex, thisChar ) ) == -1 )
            {
               size += (spaceWidths[fontIndex] >> 1);
            }
            else
            {
               size += (glyphs[fontIndex][index].width + glyphSpacing[fontIndex]);
            }
         }

         return (size - glyphSpacing[fontIndex]);
      }
      return fonts[fontStyles[(fontIndex << 1) + 0]].stringWidth( theText );
   }

   /**
    * Draws text using the anchor bits below, which have the values of the MIDP Graphics anchors;
    * 17, used by most callers, is top and horizontal centre. A slot with mode -1 draws nothing,
    * null text draws "null", and system-font slots go to drawSystemText. A bitmap slot whose
    * glyphs are not loaded draws a red marker message instead.
    */
   public static void drawText( int fontIndex, Graphics g, String text, int x, int y, int anchor )
   {
      if ( fontModes[fontIndex] == -1 )
      {
         return;
      }
      if ( text == null )
      {
         text = "null";
      }

      if ( !useBitmapFonts && fontModes[fontIndex] != 0 )
      {
         drawSystemText( fontIndex, g, text, x, y, anchor );
      }
      else
      {
         if ( glyphs[fontIndex] == null )
         {
            g.setColor( 0xff0000 );
            g.drawString( new StringBuffer().append( "UNrealised (" ).append( text ).append( ")" ).toString(), x, y, anchor );
            return;
         }

         final PixelImage[] thePics = glyphs[fontIndex];

         final int length = text.length();
         final char[] theString = text.toCharArray();
         int thisIndex = -1;
         char thisChar;
         PixelImage currPic;

         if ( (anchor & ANCHOR_HCENTER) > 0 )
         {
            x -= (measureText( fontIndex, text ) >> 1);
         }
         else if ( (anchor & ANCHOR_RIGHT) > 0 )
         {
            x -= measureText( fontIndex, text );
         }
         // For bitmap fonts, bottom and baseline both lift the text by its full height, and
         // vertical centre lifts it by half.
         if ( (anchor & ( ANCHOR_BOTTOM | ANCHOR_BASELINE )) > 0 )
         {
            y -= fontHeights[fontIndex];
         }
         else if ( (anchor & ANCHOR_VCENTER) > 0 )
         {
            y -= (fontHeights[fontIndex] >> 1);
         }

         for ( int a = 0; a < length; a++ )
         {
            if ( ( thisChar = theString[a] ) == ' ' )
            {
               x = x + (spaceWidths[fontIndex] >> 1);
            }
            else if ( (thisIndex = glyphIndex( fontIndex, thisChar )) == -1 )
            {
               System.out.println( new StringBuffer().append( "Bitmap font character not found: " ).append( thisChar ).toString() );
               g.setColor( 0xFFFFFF );
               // A missing character is printed and shown as a white box half a space wide.
               g.fillRect( x + 1, y + 1, (spaceWidths[fontIndex] >> 1 ) - 1, fontHeights[fontIndex] - 1 );

               x = x + (spaceWidths[fontIndex] >> 1);
            }
            else
            {
               currPic = thePics[thisIndex];

               currPic.draw( g, x, y );

               x = x + (currPic.width + glyphSpacing[fontIndex]);
            }
         }
      }
   }

   /**
    * Draws with the system font of slot fontPos at the top-left of the computed box; a colour of
    * 0xFFFFFFFF in fontStyles keeps the current colour. Baseline lifts the text by its height and
    * bottom by that plus 2, and vertical centre lifts it by half the height on top of either. The
    * final y also subtracts the face's fourth metric.
    */
   public static void drawSystemText( int fontPos, Graphics g, String text, int x, int y, int anchor )
   {
      int color;

      if ( ( color = fontStyles[ (fontPos << 1) + 1 ] ) != 0xFFFFFFFF )
      {
         g.setColor( color );
      }
      int fontId = fontStyles[ (fontPos << 1) + 0 ];
      final Font font = fonts[fontId];

      if ( (anchor & ANCHOR_HCENTER) > 0 )
      {
         x -= (font.stringWidth( text ) >> 1);
      }
      else if ( (anchor & ANCHOR_RIGHT) > 0 )
      {
         x -= font.stringWidth( text );
      }

      if ( (anchor & ANCHOR_BASELINE) > 0 )
      {
         y -= fontHeights[fontPos];
      }
      else if ( (anchor & ANCHOR_BOTTOM) > 0 )
      {
         y -= (fontHeights[fontPos] + 2);
      }
      if ( (anchor & ANCHOR_VCENTER) > 0 )
      {
         y -= (fontHeights[fontPos] >> 1);
      }
      g.setFont( font );
      g.drawString( text, x, y - fontMetrics[fontId * 4 + 3], ANCHOR_TOP | ANCHOR_LEFT );
   }

   /**
    * Scaled drawText for bitmap fonts, with scale in 1/1024 units: 1024 is full size and 2048
    * double. Spaces and missing characters take (space width / 2) × scale / 1024, so a space width
    * of 8 at 2048 gives 8. A first pass sets each glyph's scale and sums the widths for anchoring,
    * and vertical anchors use the height of the last glyph found. System-font slots go to drawText
    * unscaled.
    */
   public static void drawScaledText( int fontId, Graphics g, String text, int x, int y, int anchor, int scale )
   {
      if ( fontModes[fontId] == -1 )
      {
         return;
      }
      if ( null == text )
      {
         text = "null";
      }

      if ( !useBitmapFonts && fontModes[fontId] != 0 )
      {
         drawText( fontId, g, text, x, y, anchor );
      }
      else
      {
         if ( null == glyphs[fontId] )
         {
            g.setColor( 0xff0000 );
            g.drawString( new StringBuffer().append( "UNrealised (" ).append( text ).append( ")" ).toString(), x, y, anchor );
            return;
         }

         final int txtLength = text.length();
         final char[] charArray = text.toCharArray();
         int length = 0;
         int glyphHeight = 0;
         int spaceWidth = ( spaceWidths[fontId] >> 1 ) * scale >> 10;

         // measure the scaled text first
         for ( int a = 0; a < txtLength; a++ )
         {
            int ch = 0;

            if ( (ch = glyphIndex( fontId, charArray[a] ) ) == -1 )
            {
               length += spaceWidth;
            }
            else
            {
               final PixelImage fontGlyph = glyphs[fontId][ch];
               fontGlyph.setScale( scale );
               length += fontGlyph.scaledWidth;
               glyphHeight = fontGlyph.scaledHeight;
            }
         }

         if ( (anchor & ANCHOR_HCENTER) > 0 )
         {
            x -= ( length >> 1 );
         }
         else if ( (anchor & ANCHOR_RIGHT) > 0 )
         {
            x -= length;
         }

         if ( (anchor & ( ANCHOR_BOTTOM | ANCHOR_BASELINE )) > 0 )
         {
            y -= glyphHeight;
         }
         else if ( (anchor & ANCHOR_VCENTER) > 0 )
         {
            y -= ( glyphHeight >> 1 );
         }

         for ( int a = 0; a < txtLength; a++ )
         {
            char c = charArray[a];
            if ( c == ' ' )
            {
               x += spaceWidth;
            }
            else
            {
               final int ch = glyphIndex( fontId, c );
               if ( ch == -1 )
               {
                  g.setColor( 0xFFFFFF );
                  g.fillRect( x + 1, y + 1, spaceWidth - 1, fontHeights[fontId] - 1 );
                  x += spaceWidth;
               }
               else
               {
                  final PixelImage fontGlyph = glyphs[fontId][ch];
                  fontGlyph.drawScaled( g, x, y );
                  x += ( fontGlyph.scaledWidth + glyphSpacing[ fontId ] );
               }
            }
         }
      }
   }

   //anchor consts
   public static final int ANCHOR_HCENTER = 1;
   public static final int ANCHOR_VCENTER = 2;
   public static final int ANCHOR_LEFT = 4;
   public static final int ANCHOR_RIGHT = 8;
   public static final int ANCHOR_TOP = 16;
   public static final int ANCHOR_BOTTOM = 32;
   public static final int ANCHOR_BASELINE = 64;

   private static final Font DEFAULT_FONT = Font.getDefaultFont();
   /**
    * Height of the default system font, used to place the message and splash prompts.
    */
   private static final int FONT_HEIGHT = DEFAULT_FONT.getHeight();

   /**
    * Frame period in ms, about 13 frames per second.
    */
   private static final int RUN_DELAY = 75;

   /**
    * Values of the static state field that tick and paint dispatch on. The initial -1 matches no
    * case until run sets STATE_LOGO.
    */
   public static final int STATE_LOGO = 0;
   public static final int STATE_SPLASH = 2;
   public static final int STATE_LOADING = 3;
   public static final int STATE_MESSAGE = 4;
   public static final int STATE_BRANDING = 5;
   public static final int STATE_FLOW = 10;
   public static final int STATE_RELOAD = 11;
   public static final int STATE_MENU = 20;

   public static final int SCREEN_MAIN = 0;

   //button flags
   public static final int PAGE_BACK = 1;
   /**
    * Bits of the flags passed to drawHud, which also come from Menu.actionFlags.
    */
   public static final int PAGE_SELECT = 2;
   public static final int PAGE_FORWARD = 8;

   public static final int PG_TAP_KEY = 252;

   /**
    * Slot numbers in the record store; each record id is one more.
    */
   private static final int RMS_SOUND = 0;
   public static final int RMS_SETTINGS = 1;
   public static final int RMS_GAME = 2;

   public static final int UPSELL_MODE_NONE = 0;
   public static final int UPSELL_MODE_MENU = 2;

   private static final int LANG_ENGLISH = 0;

   public static final String IMG_TIPS = "tips.png";
   public static final String IMG_SPLASH = "splash.png";
   public static final String DATA_RES = "/res_0.pak";
   public static final String FILE_LANG = "/lang.dat";

   public static final String PROP_SK_POSITION = "ms-skPos";
   public static final String PROP_UNLOCK_FEATURES = "glu-unlock-features";
   public static final String PROP_CONTENT_URL = "glu-content-url";
   public static final String PROP_UPSELL_ENABLED = "ms-upSell";
   public static final String PROP_UPSELL_URL = "ms-upSellUrl";

   private boolean timedOut;
   public static boolean paused;
   public static boolean running;
   public static boolean suspended;
   /**
    * A positive value is a time in ms at which tick sets timedOut; -1 disables it.
    */
   public static long timerDeadline = -1L;
   public static int pendingState = -1;
   public static boolean soundEnabled = true;
   public static boolean musicEnabled;
   private RaceLevel raceLevel;
   public static Display display;
   public static GameMidlet midlet;
   public static MainGame instance;
   public static Random random = new Random();
   public static int frameCount;
   private int lastMessageTime;
   public static PixelImage uiImages[];
   public static int unlockLevel;
   public static String contentUrl;
   public static final String orderCodes[] =
   {
      "AKMTWP", "WTPGJD", "DDAGJN"
   };
   /**
    * The slot tied to each entry of levelUnlocked, used to lock a level again once that slot has
    * no challenges left.
    */
   private static final byte LEVEL_STEPS[] =
   {
      1, 5, 9
   };
   /**
    * Saved and restored as part of the settings slot.
    */
   private static boolean levelUnlocked[] =
   {
      true, true, true
   };
   public static int state = -1;
   public static int resumeState;
   public static boolean loaded;
   public static String helpTexts[];
   /**
    * True until initResources finishes; while it is set, showLoading and readResource skip their
    * Menu calls.
    */
   public static boolean initializing = true;
   private PixelImage brandImage;
   private static String wrappedLines[];
   /**
    * The last branding step to show; advanceBrand raises it for each page that overflows.
    */
   private static int maxBrandStep = 1;
   private static int brandLineCount = 0;
   private static int offerState;
   public static String statusText;
   public PixelImage splashImage;
   private int brandStep;
   private static final String langCodes[] =
   {
      "lang", "fr", "de", "it", "es", "pt", "ptbr"
   };
   private static int langIndex;
   public static final String langNames[] =
   {
      "\u010cESKY", "FRAN\u00127AIS", "DEUTSCH", "ITALIANO", "ESPA\u00131OL", "PORTUGU\u001210S", "PORTUGU\u001210S BR", ""
   };
   public static boolean mirrorLayout;
   private int blinkFrame = 0;
   public static boolean loading;
   /**
    * Set after a race load, so the loading overlay waits for a key before play starts.
    */
   public static boolean pendingLoad = false;
   public static boolean simpleLoading = false;
   public static boolean hideLoadingText = false;
   public static int upsellMode = 0;
   public static String upsellUrl = null;
   public static String lastUrl = null;
   private String gameId = "game1";
   private static int splashCount;
   private static int afterCaptureState;
   public static String texts[];
   public static String debugTrace;
   private static int logIndex;
   private static String logLines[];
   private static int clipStack[];
   private static int clipDepth;
   public static int keysHeld;
   /**
    * Presses latched since they were last consumed; see consumeKeyPress.
    */
   private static int keysPressed;
   private static final String cheatCodes[];
   private static StringBuffer keyBuffer;
   public static int matchedCheat;
   /**
    * While true, run neither repaints nor sleeps; tick clears it while loading.
    */
   public static boolean blocked;
   /**
    * Name of the pack held in resourceNames and resourceData; it starts empty, so the first
    * loadResourceFile call always reads.
    */
   private static String currentResource;
   private static String resourceNames[];
   public static byte resourceData[][];
   private static int fontAscents[];
   private static int fontLineSpacings[];
   private static PixelImage glyphs[][];
   private static char glyphChars[][];
   private static int glyphSpacing[];
   public static int spaceWidths[];
   public static int fontHeights[];
   public static int fontMaxHeights[];
   public static boolean fontLoaded[];

   /**
    * Creates the fixed-size tables (four font slots and a ten-rectangle clip stack) and the text
    * heights of each system face before any font slot is set up.
    */
   static
   {
      new String();
      clipStack = new int[40];
      clipDepth = 0;
      cheatCodes = new String[] { "26842684", "24862486" };
      keyBuffer = new StringBuffer();
      matchedCheat = -1;
      blocked = false;
      currentResource = "";
      int[] keyCodes = { 35, 50, 51, 52, 53, 54, 55, 56, 57 };
      fontAscents = new int[Screen.fonts.length];
      fontLineSpacings = new int[Screen.fonts.length];
      glyphs = new PixelImage[4][];
      glyphChars = new char[4][];
      glyphSpacing = new int[4];
      spaceWidths = new int[4];
      fontHeights = new int[4];
      fontMaxHeights = new int[4];
      fontLoaded = new boolean[4];

      // text heights of each system font, derived from its metrics
      for ( int face = 0; face < Screen.fonts.length; face++ )
      {
         int base = face * 4;
         int top = Screen.fontMetrics[base + 0];
         int ascent = Screen.fontMetrics[base + 1];
         int offset = Screen.fontMetrics[base + 3];
         int spacing = ascent - Screen.fontMetrics[base + 2];
         // With metrics {2, 10, 3, 1}, the ascent value is 2 - 1 + 10 = 11 and the line spacing is
         // 2 - 1 + (10 - 3) + 1 = 9.
         fontAscents[face] = top - offset + ascent;
         fontLineSpacings[face] = top - offset + spacing + 1;
      }
   }
}
