package com.zenvavia.printer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.zenvavia.deflate.Lz77Data;
import com.zenvavia.deflate.Sam4sDeflate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * *****************************************************************************
 * Sam4sBuilder: This class supports each command corresponding to Sam4s printer.
 * ESC/POS
 * *****************************************************************************
 */

public class Sam4sBuilder {

    private static int[] contrast_factor_table={
    };
    private static int[] decontrast_factor_table={
    };

    /**
     * Value indicating a parameter of methods which calling methods should omit.
     *
     * @see Sam4sBuilder#addPageArea
     * @see Sam4sBuilder#addPagePosition
     */
    public static final int PARAM_UNSPECIFIED = -1;
    /**
     * value indicating a parameter of methods which calling methods should set applicable default value.
     *
     * @see Sam4sBuilder#addPageArea
     * @see Sam4sBuilder#addPagePosition
     */
    public static final int PARAM_DEFAULT = -2;


    public static final String CHARSET_CP858    = "";
    public static final String CHARSET_WPC1252 = "windows-1252";
    public static final String CHARSET_CP852   = "";
    public static final String CHARSET_CP866   = "";
    public static final String CHARSET_WPC1257 = "windows-1257";
    public static final String CHARSET_WPC1250 = "windows-1250";
    public static final String CHARSET_CP737   = "";
    public static final String CHARSET_WPC1253 = "windows-1253";
    public static final String CHARSET_CP775   = "";
    public static final String CHARSET_WPC1251 = "windows-1251";
    public static final String CHARSET_CP855   = "";
    public static final String CHARSET_WPC1255 = "windows-1255";
    public static final String CHARSET_WPC1256 = "windows-1256";

    /**
     * Character set (Code pages) used to print text. <br/>
     * Used in {@link Sam4sBuilder#addTextLang(int)}.
     *
     * @see Sam4sBuilder#addTextLang(int)
     */
    public static final int LANG_EN  = 0;
    /**
     * Character set (Code pages) used to print text. <br/>
     * Used in {@link Sam4sBuilder#addTextLang(int)}.
     *
     * @see Sam4sBuilder#addTextLang(int)
     */
    public static final int LANG_FR  = 1;
    /**
     * Character set (Code pages) used to print text. <br/>
     * Used in {@link Sam4sBuilder#addTextLang(int)}.
     *
     * @see Sam4sBuilder#addTextLang(int)
     */
    public static final int LANG_DE  = 2;
    /**
     * Character set (Code pages) used to print text. <br/>
     * Used in {@link Sam4sBuilder#addTextLang(int)}.
     *
     * @see Sam4sBuilder#addTextLang(int)
     */
    public static final int LANG_UK  = 3;
    /**
     * Character set (Code pages) used to print text. <br/>
     * Used in {@link Sam4sBuilder#addTextLang(int)}.
     *
     * @see Sam4sBuilder#addTextLang(int)
     */
    public static final int LANG_DK  = 4;
    /**
     * Character set (Code pages) used to print text. <br/>
     * Used in {@link Sam4sBuilder#addTextLang(int)}.
     *
     * @see Sam4sBuilder#addTextLang(int)
     */
    public static final int LANG_SE  = 5;
    /**
     * Character set (Code pages) used to print text. <br/>
     * Used in {@link Sam4sBuilder#addTextLang(int)}.
     *
     * @see Sam4sBuilder#addTextLang(int)
     */
    public static final int LANG_IT  = 6;
    /**
     * Character set (Code pages) used to print text. <br/>
     * Used in {@link Sam4sBuilder#addTextLang(int)}.
     *
     * @see Sam4sBuilder#addTextLang(int)
     */
    public static final int LANG_ES  = 7;
    /**
     * Character set (Code pages) used to print text. <br/>
     * Used in {@link Sam4sBuilder#addTextLang(int)}.
     *
     * @see Sam4sBuilder#addTextLang(int)
     */
    public static final int LANG_JP  = 8;
    /**
     * Character set (Code pages) used to print text. <br/>
     * Used in {@link Sam4sBuilder#addTextLang(int)}.
     *
     * @see Sam4sBuilder#addTextLang(int)
     */
    public static final int LANG_NO  = 9;
    /**
     * Character set (Code pages) used to print text. <br/>
     * Used in {@link Sam4sBuilder#addTextLang(int)}.
     *
     * @see Sam4sBuilder#addTextLang(int)
     */
    public static final int LANG_DK2 = 10;
    /**
     * Character set (Code pages) used to print text. <br/>
     * Used in {@link Sam4sBuilder#addTextLang(int)}.
     *
     * @see Sam4sBuilder#addTextLang(int)
     */
    public static final int LANG_SE2 = 11;
    /**
     * Character set (Code pages) used to print text. <br/>
     * Used in {@link Sam4sBuilder#addTextLang(int)}.
     *
     * @see Sam4sBuilder#addTextLang(int)
     */
    public static final int LANG_LAT = 12;
    /**
     * Character set (Code pages) used to print text. <br/>
     * Used in {@link Sam4sBuilder#addTextLang(int)}.
     *
     * @see Sam4sBuilder#addTextLang(int)
     */
    public static final int LANG_KO = 13;

    /**
     * Horizontal text alignment parameter in {@link Sam4sBuilder#addTextAlign(int)}. <br/>
     * Text will be printed with left alignment.
     *
     * @see Sam4sBuilder#addTextAlign(int)
     */
    public static final int ALIGN_LEFT   = 0;
    /**
     * Horizontal text alignment parameter in {@link Sam4sBuilder#addTextAlign(int)}. <br/>
     * Text will be printed with center alignment.
     *
     * @see Sam4sBuilder#addTextAlign(int)
     */
    public static final int ALIGN_CENTER = 1;
    /**
     * Horizontal text alignment parameter in {@link Sam4sBuilder#addTextAlign(int)}. <br/>
     * Text will be printed with right alignment.
     *
     * @see Sam4sBuilder#addTextAlign(int)
     */
    public static final int ALIGN_RIGHT  = 2;

    /**
     * Parameter used to restrict the direction of printing characters by {@link Sam4sBuilder#addTextDirection(int)}. <br/>
     * Text will be printed with lines starting at left.
     *
     * @see Sam4sBuilder#addTextDirection(int)
     */
    public static final int DIRECTION_LEFT_TO_RIGHT = 0;
    /**
     * Parameter used to restrict the direction of printing characters by {@link Sam4sBuilder#addTextDirection(int)}. <br/>
     * Text will be printed with lines starting at bottom.
     *
     * @see Sam4sBuilder#addTextDirection(int)
     */
    public static final int DIRECTION_BOTTOM_TO_TOP = 1;
    /**
     * Parameter used to restrict the direction of printing characters by {@link Sam4sBuilder#addTextDirection(int)}. <br/>
     * Text will be printed with lines starting at right.
     *
     * @see Sam4sBuilder#addTextDirection(int)
     */
    public static final int DIRECTION_RIGHT_TO_LEFT = 2;
    /**
     * Parameter used to restrict the direction of printing characters by {@link Sam4sBuilder#addTextDirection(int)}. <br/>
     * Text will be printed with lines starting at top.
     *
     * @see Sam4sBuilder#addTextDirection(int)
     */
    public static final int DIRECTION_TOP_TO_BOTTOM = 3;

    /**
     * Parameter of {@link Sam4sBuilder#addTextFont(int)}: font A.
     *
     * @see Sam4sBuilder#addTextFont(int)
     */
    public static final int FONT_A = 0;
    /**
     * Parameter of {@link Sam4sBuilder#addTextFont(int)}: font B.
     *
     * @see Sam4sBuilder#addTextFont(int)
     */
    public static final int FONT_B = 1;

    /**
     * Line pattern: thin solid line.
     */
    public static final int LINE_THIN          = 0;
    /**
     * Line pattern: medium solid line.
     */
    public static final int LINE_MEDIUM        = 1;
    /**
     * Line pattern: thick solid line.
     */
    public static final int LINE_THICK         = 2;
    /**
     * Line pattern: thin double line.
     */
    public static final int LINE_THIN_DOUBLE   = 3;
    /**
     * Line pattern: medium double line.
     */
    public static final int LINE_MEDIUM_DOUBLE = 4;
    /**
     * Line pattern: thick double line.
     */
    public static final int LINE_THICK_DOUBLE  = 5;

    public static final int COLOR_NONE = 0;
    public static final int COLOR_1    = 1;
    public static final int COLOR_2    = 2;

    /**
     * Parameter used to restrict printing effects of {@link Sam4sBuilder#addTextStyle(boolean, boolean, boolean, int)}. <br/>
     * Stand style.
     *
     * @see Sam4sBuilder#addTextStyle(boolean, boolean, boolean, int)
     */
    public static final int FALSE = 0;
    /**
     * Parameter used to restrict printing effects of {@link Sam4sBuilder#addTextStyle(boolean, boolean, boolean, int)}. <br/>
     * Special style.
     *
     * @see Sam4sBuilder#addTextStyle(boolean, boolean, boolean, int)
     */
    public static final int TRUE = 1;

    /**
     * Mode parameter of {@link Sam4sBuilder#addTextStyle(boolean, boolean, boolean, int)}.
     *
     * @see Sam4sBuilder#addTextStyle(boolean, boolean, boolean, int)
     */
    public static final int MODEL_ANK      = 0;
    /**
     * Mode parameter of {@link Sam4sBuilder#addTextStyle(boolean, boolean, boolean, int)}.
     *
     * @see Sam4sBuilder#addTextStyle(boolean, boolean, boolean, int)
     */
    public static final int MODEL_JAPANESE = 1;

    public static final int PATTERN_A         = 1;
    public static final int PATTERN_B         = 2;
    public static final int PATTERN_C         = 3;
    public static final int PATTERN_D         = 4;
    public static final int PATTERN_E         = 5;
    public static final int PATTERN_ERROR     = 6;
    public static final int PATTERN_PAPER_END = 7;

    /**
     * Parameter used to restrict paper cutting of {@link Sam4sBuilder#addCut(int)}. <br/>
     * No feed before paper cutting.
     *
     * @see Sam4sBuilder#addCut(int)
     */
    public static final int CUT_NO_FEED = 0;
    /**
     * Parameter used to restrict paper cutting of {@link Sam4sBuilder#addCut(int)}. <br/>
     * Feed paper before paper cutting.
     *
     * @see Sam4sBuilder#addCut(int)
     */
    public static final int CUT_FEED = 1;
    /**
     * Parameter used to restrict paper cutting of {@link Sam4sBuilder#addCut(int)}.
     *
     * @see Sam4sBuilder#addCut(int)
     */
    public static final int CUT_RESERVE = 2;

    /**
     * Parameter used to set where to print the HRI characters of {@link Sam4sBuilder#addBarcode(String,int,int,int,int,int)}. <br/>
     * Don't print HRI characters.
     *
     * @see Sam4sBuilder#addBarcode(String,int,int,int,int,int)
     */
    public static final int HRI_NONE  = 0;
    /**
     * Parameter used to set where to print the HRI characters of {@link Sam4sBuilder#addBarcode(String,int,int,int,int,int)}. <br/>
     * Print HRI characters above the barcode.
     *
     * @see Sam4sBuilder#addBarcode(String,int,int,int,int,int)
     */
    public static final int HRI_ABOVE = 1;
    /**
     * Parameter used to set where to print the HRI characters of {@link Sam4sBuilder#addBarcode(String,int,int,int,int,int)}. <br/>
     * Print HRI characters below the barcode.
     *
     * @see Sam4sBuilder#addBarcode(String,int,int,int,int,int)
     */
    public static final int HRI_BELOW = 2;
    /**
     * Parameter used to set where to print the HRI characters of {@link Sam4sBuilder#addBarcode(String,int,int,int,int,int)}. <br/>
     * Print HRI characters above and below the barcode.
     *
     * @see Sam4sBuilder#addBarcode(String,int,int,int,int,int)
     */
    public static final int HRI_BOTH  = 3;

    /**
     * Parameter used to set the type of barcode of {@link Sam4sBuilder#addBarcode(String,int,int,int,int,int)}.
     *
     * @see Sam4sBuilder#addBarcode(String,int,int,int,int,int)
     */
    public static final int BARCODE_UPC_A   = 0;

    /**
     * Parameter used to set the type of barcode of {@link Sam4sBuilder#addBarcode(String,int,int,int,int,int)}.
     */
    public static final int BARCODE_UPC_E   = 1;

    /**
     * Parameter used to set the type of barcode of {@link Sam4sBuilder#addBarcode(String,int,int,int,int,int)}.
     */
    public static final int BARCODE_EAN13   = 2;

    /**
     * Parameter used to set the type of barcode of {@link Sam4sBuilder#addBarcode(String,int,int,int,int,int)}.
     */
    public static final int BARCODE_JAN13   = 3;

    /**
     * Parameter used to set the type of barcode of {@link Sam4sBuilder#addBarcode(String,int,int,int,int,int)}.
     */
    public static final int BARCODE_EAN8    = 4;

    /**
     * Parameter used to set the type of barcode of {@link Sam4sBuilder#addBarcode(String,int,int,int,int,int)}.
     */
    public static final int BARCODE_JAN8    = 5;

    /**
     * Parameter used to set the type of barcode of {@link Sam4sBuilder#addBarcode(String,int,int,int,int,int)}.
     *
     * @see Sam4sBuilder#addBarcode(String,int,int,int,int,int)
     */
    public static final int BARCODE_CODE39  = 6;

    /**
     * Parameter used to set the type of barcode of {@link Sam4sBuilder#addBarcode(String,int,int,int,int,int)}.
     *
     * @see Sam4sBuilder#addBarcode(String,int,int,int,int,int)
     */
    public static final int BARCODE_ITF     = 7;

    /**
     * Parameter used to set the type of barcode of {@link Sam4sBuilder#addBarcode(String,int,int,int,int,int)}.
     *
     * @see Sam4sBuilder#addBarcode(String,int,int,int,int,int)
     */
    public static final int BARCODE_CODABAR = 8;

    /**
     * Parameter used to set the type of barcode of {@link Sam4sBuilder#addBarcode(String,int,int,int,int,int)}.
     *
     * @see Sam4sBuilder#addBarcode(String,int,int,int,int,int)
     */
    public static final int BARCODE_CODE93  = 9;


    /**
     * Parameter used to set the type of barcode of {@link Sam4sBuilder#addBarcode(String,int,int,int,int,int)}.
     *
     * @see Sam4sBuilder#addBarcode(String,int,int,int,int,int)
     */
    public static final int BARCODE_CODE128 = 10;

    /**
     * Error correction level 0 of 2D code in {@link Sam4sBuilder#addSymbol(String,int,int,int,int,int)}.
     *
     * @see Sam4sBuilder#addSymbol(String,int,int,int,int,int)
     */
    public static final int LEVEL_0       = 48;
    /**
     * Error correction level 1 of 2D code in {@link Sam4sBuilder#addSymbol(String,int,int,int,int,int)}.
     *
     * @see Sam4sBuilder#addSymbol(String,int,int,int,int,int)
     */
    public static final int LEVEL_1       = 49;
    /**
     * Error correction level 2 of 2D code in {@link Sam4sBuilder#addSymbol(String,int,int,int,int,int)}.
     *
     * @see Sam4sBuilder#addSymbol(String,int,int,int,int,int)
     */
    public static final int LEVEL_2       = 50;
    /**
     * Error correction level 3 of 2D code in {@link Sam4sBuilder#addSymbol(String,int,int,int,int,int)}.
     *
     * @see Sam4sBuilder#addSymbol(String,int,int,int,int,int)
     */
    public static final int LEVEL_3       = 51;
    /**
     * Error correction level 4 of 2D code in {@link Sam4sBuilder#addSymbol(String,int,int,int,int,int)}.
     *
     * @see Sam4sBuilder#addSymbol(String,int,int,int,int,int)
     */
    public static final int LEVEL_4       = 52;
    /**
     * Error correction level 5 of 2D code in {@link Sam4sBuilder#addSymbol(String,int,int,int,int,int)}.
     *
     * @see Sam4sBuilder#addSymbol(String,int,int,int,int,int)
     */
    public static final int LEVEL_5       = 53;
    /**
     * Error correction level 6 of 2D code in {@link Sam4sBuilder#addSymbol(String,int,int,int,int,int)}.
     *
     * @see Sam4sBuilder#addSymbol(String,int,int,int,int,int)
     */
    public static final int LEVEL_6       = 54;
    /**
     * Error correction level 7 of 2D code in {@link Sam4sBuilder#addSymbol(String,int,int,int,int,int)}.
     *
     * @see Sam4sBuilder#addSymbol(String,int,int,int,int,int)
     */
    public static final int LEVEL_7       = 55;
    /**
     * Error correction level 8 of 2D code in {@link Sam4sBuilder#addSymbol(String,int,int,int,int,int)}.
     *
     * @see Sam4sBuilder#addSymbol(String,int,int,int,int,int)
     */
    public static final int LEVEL_8       = 56;
    /**
     * Error correction level L of 2D code in {@link Sam4sBuilder#addSymbol(String,int,int,int,int,int)}.
     *
     * @see Sam4sBuilder#addSymbol(String,int,int,int,int,int)
     */
    public static final int LEVEL_L       = 9;
    /**
     * Error correction level M of 2D code in {@link Sam4sBuilder#addSymbol(String,int,int,int,int,int)}.
     *
     * @see Sam4sBuilder#addSymbol(String,int,int,int,int,int)
     */
    public static final int LEVEL_M       = 10;
    /**
     * Error correction level Q of 2D code in {@link Sam4sBuilder#addSymbol(String,int,int,int,int,int)}.
     *
     * @see Sam4sBuilder#addSymbol(String,int,int,int,int,int)
     */
    public static final int LEVEL_Q       = 11;
    /**
     * Error correction level H of 2D code in {@link Sam4sBuilder#addSymbol(String,int,int,int,int,int)}.
     *
     * @see Sam4sBuilder#addSymbol(String,int,int,int,int,int)
     */
    public static final int LEVEL_H       = 12;
    /**
     * Default error correction level of 2D code.
     *
     * @see Sam4sBuilder#addSymbol(String,int,int,int,int,int)
     */
    public static final int LEVEL_DEFAULT = 13;

    /**
     * Parameter used to set the symbol type of {@link Sam4sBuilder#addSymbol(String,int,int,int,int,int)}.<br/>
     * Create two-demensional symbol in PDF417.
     *
     * @see Sam4sBuilder#addSymbol(String,int,int,int,int,int)
     */
    public static final int SYMBOL_PDF417_STANDARD  = 0;
    /**
     * Parameter used to set the symbol type of {@link Sam4sBuilder#addSymbol(String,int,int,int,int,int)}.<br/>
     * Create two-demensional symbol in QRCode.
     *
     * @see Sam4sBuilder#addSymbol(String,int,int,int,int,int)
     */
    public static final int SYMBOL_QRCODE_MODEL     = 1;
    /**
     * Parameter used to set the symbol type of {@link Sam4sBuilder#addSymbol(String,int,int,int,int,int)}.<br/>
     * Create two-demensional symbol in DataMatrix.
     *
     * @see Sam4sBuilder#addSymbol(String,int,int,int,int,int)
     */
    public static final int SYMBOL_DATAMATRIX_MODEL = 2;

    /**
     * Parameter used to run cash drawer of {@link Sam4sBuilder#addOpenCashDrawer(int,int)}.<br/>
     * 1st drawer order.
     *
     * @see Sam4sBuilder#addOpenCashDrawer(int,int)
     */
    public static final int DRAWER_1 = 0;
    /**
     * Parameter used to run cash drawer of {@link Sam4sBuilder#addOpenCashDrawer(int,int)}.<br/>
     * 2nd drawer order.
     *
     * @see Sam4sBuilder#addOpenCashDrawer(int,int)
     */
    public static final int DRAWER_2 = 1;

    /**
     * Parameter used to scale the width and height of logo of {@link Sam4sBuilder#addLogo(int,int)}.
     *
     * @see Sam4sBuilder#addLogo(int,int)
     */
    public static final int LOGO_NORMAL            = 0;
    /**
     * Parameter used to scale the width and height of logo of {@link Sam4sBuilder#addLogo(int,int)}.
     */
    public static final int LOGO_WIDTH_DOUBLE      = 1;
    /**
     * Parameter used to scale the width and height of logo of {@link Sam4sBuilder#addLogo(int,int)}.
     */
    public static final int LOGO_HEIGHT_DOUBLE     = 2;
    /**
     * Parameter used to scale the width and height of logo of {@link Sam4sBuilder#addLogo(int,int)}.
     */
    public static final int LOGO_WIDTH_HEIGHT_DOUBLE = 3;

    /**
     * Character code of {@link Sam4sBuilder#addTextCodepage(int)}
     *
     * @see Sam4sBuilder#addTextCodepage(int)
     */
    public static final int CHARACTER_CODE_PC437 = 0;
    /**
     * Character code of {@link Sam4sBuilder#addTextCodepage(int)}
     *
     * @see Sam4sBuilder#addTextCodepage(int)
     */
    public static final int CHARACTER_CODE_KATAKANA = 1;
    /**
     * Character code of {@link Sam4sBuilder#addTextCodepage(int)}
     *
     * @see Sam4sBuilder#addTextCodepage(int)
     */
    public static final int CHARACTER_CODE_PC850 = 2;
    /**
     * Character code of {@link Sam4sBuilder#addTextCodepage(int)}
     *
     * @see Sam4sBuilder#addTextCodepage(int)
     */
    public static final int CHARACTER_CODE_PC860 = 3;
    /**
     * Character code of {@link Sam4sBuilder#addTextCodepage(int)}
     *
     * @see Sam4sBuilder#addTextCodepage(int)
     */
    public static final int CHARACTER_CODE_PC863 = 4;
    /**
     * Character code of {@link Sam4sBuilder#addTextCodepage(int)}
     *
     * @see Sam4sBuilder#addTextCodepage(int)
     */
    public static final int CHARACTER_CODE_PC865 = 5;
    /**
     * Character code of {@link Sam4sBuilder#addTextCodepage(int)}
     *
     * @see Sam4sBuilder#addTextCodepage(int)
     */
    public static final int CHARACTER_CODE_WPC1252 = 16;
    /**
     * Character code of {@link Sam4sBuilder#addTextCodepage(int)}
     *
     * @see Sam4sBuilder#addTextCodepage(int)
     */
    public static final int CHARACTER_CODE_PC866 = 17;
    /**
     * Character code of {@link Sam4sBuilder#addTextCodepage(int)}
     *
     * @see Sam4sBuilder#addTextCodepage(int)
     */
    public static final int CHARACTER_CODE_PC852 = 18;
    /**
     * Character code of {@link Sam4sBuilder#addTextCodepage(int)}
     *
     * @see Sam4sBuilder#addTextCodepage(int)
     */
    public static final int CHARACTER_CODE_PC858 = 19;
    public static final int CHARACTER_CODE_THAI42 = 96;
    public static final int CHARACTER_CODE_THAI_STANDARD_620 = 95;
    /**
     * Character code of {@link Sam4sBuilder#addTextCodepage(int)}
     *
     * @see Sam4sBuilder#addTextCodepage(int)
     */
    public static final int CHARACTER_CODE_THAI11 = 21;
    public static final int CHARACTER_CODE_THAI14 = 97;
    public static final int CHARACTER_CODE_THAI16 = 98;
    /**
     * Character code of {@link Sam4sBuilder#addTextCodepage(int)}
     *
     * @see Sam4sBuilder#addTextCodepage(int)
     */
    public static final int CHARACTER_CODE_THAI18 = 26;
    /**
     * Character code of {@link Sam4sBuilder#addTextCodepage(int)}
     *
     * @see Sam4sBuilder#addTextCodepage(int)
     */
    public static final int CHARACTER_CODE_FARSI = 27;
    public static final int CHARACTER_CODE_SYSTEM_IRAN_CODE = 99;
    public static final int CHARACTER_CODE_PC737 = 14;
    public static final int CHARACTER_CODE_PC775 = 33;
    public static final int CHARACTER_CODE_PC855 = 34;
    public static final int CHARACTER_CODE_PC862= 36;
    public static final int CHARACTER_CODE_PC864 = 37;
    public static final int CHARACTER_CODE_WPC1251 = 46;
    public static final int CHARACTER_CODE_WPC1256 = 50;
    public static final int CHARACTER_CODE_WPC1253 = 47;
    public static final int CHARACTER_CODE_WPC1255 = 49;
    public static final int CHARACTER_CODE_WPC1250 = 45;
    public static final int CHARACTER_CODE_WPC1257 = 51;

    public static final String CHARSET_CP437    = "";
    public static final String CHARSET_CP850    = "";
    public static final String CHARSET_CP860    = "";
    public static final String CHARSET_CP863    = "";
    public static final String CHARSET_CP865    = "";
    public static final String CHARSET_Korean = "";
    public static final String CHARSET_CP864 =  "";
    public static final String CHARSET_CP862 =  "";

    /**
     * Name of printer model
     *
     * @see Sam4sBuilder#Sam4sBuilder
     */
    private String mPrinterModel;
    /**
     * Buffer for writing commands
     *
     * @see Sam4sBuilder#createCommandBuffer
     */
    ByteArrayOutputStream mCommandData = null;

    private int mLang = LANG_EN;
    private int mCodepage = CHARACTER_CODE_PC437;

    public int IMAGE_WIDTH_MAX = 512;

    public int m_divPorint = 128;

    public boolean bSharpenEnable = true;

    public int mSharpenMode = 1;

    private int m_contrast = 0;                       // CONTRAST_LEVEL: -255 ~ 255

    /**
     * Constructor of command builder
     *
     */
    public Sam4sBuilder(String printerModel) {
        mPrinterModel = printerModel;
        if (printerModel.toLowerCase().equals("gcube-102"))
            IMAGE_WIDTH_MAX = 576;
        else if (printerModel.toLowerCase().equals("giant-150"))
            IMAGE_WIDTH_MAX = 576;
        else
            IMAGE_WIDTH_MAX = 512;
        createCommandBuffer();
    }

    /**
     * Constructor of command builder
     *
     */
    public Sam4sBuilder(String printerModel, int lang) {
        if (printerModel.toLowerCase().equals("gcube-102"))
            IMAGE_WIDTH_MAX = 576;
        else if (printerModel.toLowerCase().equals("giant-150"))
            IMAGE_WIDTH_MAX = 576;
        else
            IMAGE_WIDTH_MAX = 512;
        mPrinterModel = printerModel;
        mLang = lang;
        createCommandBuffer();
        addTextLang(mLang);
    }

    /**
     * Prepare to add printing commands in Command Buffer
     *
     * @return int
     * @see Sam4sBuilder#clearCommandBuffer
     */
    public int createCommandBuffer() {
        mCommandData = new ByteArrayOutputStream();
        return 0;
    }

    /**
     * Delete the created printer command information.
     *
     * @return Nothing
     * @see Sam4sBuilder#createCommandBuffer
     */
    public void clearCommandBuffer() {
        if (mCommandData != null) {
            mCommandData.reset();
            mCommandData = null;
        }
    }

    /**
     * Adds the initialize command.
     *
     * @return Nothing
     * @throws IOException
     */
    public void addInitialize() throws IOException {
        byte[] command = {0x1b, 0x40, 0x00};
        mCommandData.write(command);
    }

    /**
     * Adds the command that obtains the printer name.
     *
     * @return Nothing
     * @throws IOException
     */
    public void addPrinterName() throws IOException {
        byte[] command = {0x1d, 0x49, 0x43, 0x00};
        mCommandData.write(command);
    }

    /**
     * Sets the text alignment.
     *
     * @param align TextAlignment
     * @return Nothing
     * @throws Exception
     */
    public void addTextAlign(int align) throws Exception {
        byte[] command = {0x1b, 0x61, 0x00, 0x00};
        switch (align) {
            case ALIGN_LEFT:
                command[2] = 0x00;
                break;
            case ALIGN_CENTER:
                command[2] = 0x01;
                break;
            case ALIGN_RIGHT:
                command[2] = 0x02;
                break;
            default:
                break;
        }
        mCommandData.write(command);
    }

    /**
     * Sets the line spacing.
     *
     * @param linespc LineSpacing
     * @return Nothing
     * @throws Exception
     */
    public void addTextLineSpace(int linespc) throws Exception {
        byte[] command = {0x1b, 0x33, (byte) linespc, 0x00};
        mCommandData.write(command);
    }

    /**
     * Set rotated text command.
     *
     * @param rotate int
     * @return Nothing
     * @throws Exception
     */
    public void addTextRotate(int rotate) throws Exception {
        byte[] command = {0x1b, 0x56, (byte) rotate, 0x00};
        mCommandData.write(command);
    }


    /**
     * This command prints the character string.
     *
     * @param data A character string to be printed
     * @return Nothing
     * @throws Exception
     */
    public void addText(String data) throws Exception {
        byte[] command;
        if (mLang == LANG_EN) {
            command = data.getBytes();
        } else {
            command = data.getBytes("");
        }
        mCommandData.write(0x00);
        mCommandData.write(command);
        mCommandData.write(0x00);
        return;
    }

    /**
     * Prints the characters in the given encoding.
     *
     * @param data     characters to be printed
     * @param encoding character set (code page) of characters to print
     * @return Nothing
     * @throws Exception
     */
    public void addText(String data, String encoding) throws Exception {

        byte[] command;
        command = data.getBytes(encoding);
        mCommandData.write(0x00);
        mCommandData.write(command);
        mCommandData.write(0x00);
        return;
    }

    /**
     * Sets the character region for each language by using an ESC command.
     *
     * @param lang Language
     * @return Nothing
     * @see Sam4sBuilder#LANG_EN
     * @see Sam4sBuilder#LANG_FR
     * @see Sam4sBuilder#LANG_DE
     * @see Sam4sBuilder#LANG_UK
     * @see Sam4sBuilder#LANG_DK
     * @see Sam4sBuilder#LANG_SE
     * @see Sam4sBuilder#LANG_IT
     * @see Sam4sBuilder#LANG_ES
     * @see Sam4sBuilder#LANG_JP
     * @see Sam4sBuilder#LANG_NO
     * @see Sam4sBuilder#LANG_DK2
     * @see Sam4sBuilder#LANG_SE2
     * @see Sam4sBuilder#LANG_LAT
     * @see Sam4sBuilder#LANG_KO
     */
    public void addTextLang(int lang) {
        mLang = lang;
        byte[] command = {0x1b, 0x52, (byte) lang, 0x00};
        command[2] = (byte) (lang & 0x000000FF);

        try {
            mCommandData.write(command);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return;

    }

    /**
     * Selects which text character set to use for text.
     *
     * @param codepage TextCodePage: It can specify only valid values depending of printer model.
     * @return Nothing
     * @see {@link #CHARACTER_CODE_PC437}, Code Page 437<br/>
     * {@link #CHARACTER_CODE_KATAKANA}, Katakana<br/>
     * {@link #CHARACTER_CODE_PC850}, Code Page 850<br/>
     * {@link #CHARACTER_CODE_PC860}, Code Page 860<br/>
     * {@link #CHARACTER_CODE_PC863}, Code Page 863<br/>
     * {@link #CHARACTER_CODE_PC865}, Code Page 865<br/>
     * {@link #CHARACTER_CODE_WPC1252}, Windows-1252<br/>
     * {@link #CHARACTER_CODE_PC866}, Code Page866<br/>
     * {@link #CHARACTER_CODE_PC852}, Code Page852<br/>
     * {@link #CHARACTER_CODE_PC858}, Code Page858<br/>
     * {@link #CHARACTER_CODE_THAI42}, Thai Code Page 42<br/>
     * {@link #CHARACTER_CODE_THAI11}, Thai Code Page 11<br/>
     * {@link #CHARACTER_CODE_THAI18}, Thai Code Page 18<br/>
     * {@link #CHARACTER_CODE_FARSI}, Farsi<br/>
     */
    public void addTextCodepage(int codepage) throws Exception {
        mCodepage = codepage;
        byte[] command = {0x1b, 0x74, (byte) codepage, 0x00};
        command[2] = (byte) (codepage & 0x000000FF);
        mCommandData.write(command);
    }

    /**
     * Selects which text character set to use for text.
     *
     * @param charcode TextCharacterCode: It can specify only valid values depending of printer model.
     * @return Nothing
     * @see {@link #CHARACTER_CODE_PC437}, Code Page 437<br/>
     * {@link #CHARACTER_CODE_KATAKANA}, Katakana<br/>
     * {@link #CHARACTER_CODE_PC850}, Code Page 850<br/>
     * {@link #CHARACTER_CODE_PC860}, Code Page 860<br/>
     * {@link #CHARACTER_CODE_PC863}, Code Page 863<br/>
     * {@link #CHARACTER_CODE_PC865}, Code Page 865<br/>
     * {@link #CHARACTER_CODE_WPC1252}, Windows-1252<br/>
     * {@link #CHARACTER_CODE_PC866}, Code Page866<br/>
     * {@link #CHARACTER_CODE_PC852}, Code Page852<br/>
     * {@link #CHARACTER_CODE_PC858}, Code Page858<br/>
     * {@link #CHARACTER_CODE_THAI42}, Thai Code Page 42<br/>
     * {@link #CHARACTER_CODE_THAI11}, Thai Code Page 11<br/>
     * {@link #CHARACTER_CODE_THAI18}, Thai Code Page 18<br/>
     * {@link #CHARACTER_CODE_FARSI}, Farsi<br/>
     */
    public void addCharacterCode(int charcode) throws Exception {
        byte[] command = {0x1b, 0x74, (byte) charcode, 0x00};
        command[2] = (byte) (charcode & 0x000000FF);
        mCommandData.write(command);
    }

    /**
     * Sets the text font.
     *
     * @param typeface TextFont
     * @return Nothing
     * @see Sam4sBuilder#FONT_A
     * @see Sam4sBuilder#FONT_B
     */
    public void addTextFont(int typeface) throws Exception {
        byte[] command = {0x1b, 0x4d, 0x00, 0x00};
        switch (typeface) {
            case FONT_A:
                command[2] = 0x00;
                break;
            case FONT_B:
                command[2] = 0x01;
                break;
            default:
                break;
        }
        mCommandData.write(command);
    }

    /**
     * Sets the characters expansion.
     *
     * @param dw TextDoubleWidth: Horizontal expansion.
     * @param dh TextDoubleHeight: Vertical expansion.
     * @return Nothing
     */
    public void addTextDouble(boolean dw, boolean dh) throws Exception {
        byte[] command = {0x1b, 0x21, 0x00, 0x00};
        if (dw && dh) {
            command[2] = 0x30;
        } else if (dw) {
            command[2] = 0x20;
        } else if (dh) {
            command[2] = 0x10;
        }
        mCommandData.write(command);
    }

    /**
     * Adds the text size command; width and height are not used.
     *
     * @param width Width
     * @param heigth Heigth
     * @return Nothing
     * @throws Exception
     */
    public void addTextSize(int width, int heigth) throws Exception {
        byte[] command = {0x1d, 0x21, 0x00, 0x00};
        mCommandData.write(command);
    }

    /**
     * Sets the print position for the next character.
     *
     * @param pos TextPosition
     * @return Nothing
     * @throws Exception
     */
    public void addTextPosition(int pos) throws Exception {
        byte[] command = {0x1b, 0x24, (byte) (pos % 256), (byte) (pos / 256), 0x00};
        mCommandData.write(command);
    }

    /**
     * Set character emphasis command.
     *
     * @param reverse reverse (white on black) printing
     * @param ul underline
     * @param em emphasis
     * @param color colour
     * @return Nothing
     */
    public void addTextStyle(boolean reverse, boolean ul, boolean em, int color) throws Exception {
        byte[] command1 = {0x1d, 0x42, 0x00, 0x00};
        byte[] command2 = {0x1b, 0x2d, 0x00, 0x00};
        byte[] command3 = {0x1b, 0x45, 0x00, 0x00};
        byte[] command4 = {0x1d, 0x28, 0x4e, 0x02, 0x00, 0x30, 0x30, 0x00};

        if (reverse) {
            command1[2] = 0x01;
        } else {
            command1[2] = 0x00;
        }

        if (ul) {
            command2[2] = 0x01;
        } else {
            command2[2] = 0x00;
        }

        if (em) {
            command3[2] = 0x01;
        } else {
            command3[2] = 0x00;
        }

        if (color == COLOR_NONE) {
            command4[6] = 0x30;
        } else if (color == COLOR_2) {
            command4[6] = 0x32;
        } else {
            command4[6] = 0x31;
        }

        mCommandData.write(command1);
        mCommandData.write(command2);
        mCommandData.write(command3);
        mCommandData.write(command4);
    }

    /**
     * Sets the characters white and black reverse.
     *
     * @param d TextReverse
     * @return Nothing
     * @throws Exception
     */
    public void addReverse(boolean d) throws Exception {
        byte[] command = {0x1d, 0x42, 0x00, 0x00};
        if (d) {
            command[2] = 0x01;
        } else {
            command[2] = 0x00;
        }
        mCommandData.write(command);
    }

    /**
     * Sets the inversion printing mode.
     *
     * @param d TextUpsideDown: Inverted printing.
     * @return Nothing
     * @throws Exception
     */
    public void addUpsideDown(boolean d) throws Exception {
        byte[] command = {0x1b, 0x7b, 0x00, 0x00};
        if (d) {
            command[2] = 0x01;
        } else {
            command[2] = 0x00;
        }
        mCommandData.write(command);
    }

    /**
     * Sets the characters underline.
     *
     * @param line TextUnderLine
     * @return Nothing
     * @throws Exception
     */
    public void addTextUnderline(boolean line) throws Exception {
        byte[] command = {0x1b, 0x2d, 0x00, 0x00};
        if (line) {
            command[2] = 0x01;
        } else {
            command[2] = 0x00;
        }
        mCommandData.write(command);
    }

    /**
     * Sets bold characters.
     *
     * @param b TextBold
     * @return Nothing
     * @throws Exception
     */
    public void addTextBold(boolean b) throws Exception {
        byte[] command = {0x1b, 0x45, 0x00, 0x00};
        if (b) {
            command[2] = 0x01;
        } else {
            command[2] = 0x00;
        }
        mCommandData.write(command);
    }

    /**
     * Sets the printing direction of text.
     *
     * @param turn TextDirection
     * @return Nothing
     * @see Sam4sBuilder#DIRECTION_LEFT_TO_RIGHT
     * @see Sam4sBuilder#DIRECTION_BOTTOM_TO_TOP
     * @see Sam4sBuilder#DIRECTION_RIGHT_TO_LEFT
     * @see Sam4sBuilder#DIRECTION_TOP_TO_BOTTOM
     */
    public void addTextDirection(int turn) throws Exception {
        byte[] command = {0x1b, 0x54, 0x00, 0x00};
        switch (turn) {
            case DIRECTION_LEFT_TO_RIGHT:
                command[2] = 0x00;
                break;
            case DIRECTION_BOTTOM_TO_TOP:
                command[2] = 0x01;
                break;
            case DIRECTION_RIGHT_TO_LEFT:
                command[2] = 0x02;
                break;
            case DIRECTION_TOP_TO_BOTTOM:
                command[2] = 0x03;
                break;
            case 0x30:
                command[2] = 0x00;
                break;
            case 0x31:
                command[2] = 0x01;
                break;
            case 0x32:
                command[2] = 0x02;
                break;
            case 0x33:
                command[2] = 0x03;
                break;
            default:
                break;
        }
        mCommandData.write(command);
    }

    /**
     * Prints and feeds paper by the given number of units.<br/>
     * Only the lowest byte of {@param unit} is sent.
     *
     * @param unit paper feed
     * @return Nothing
     * @throws Exception
     */
    public void addFeedUnit(int unit) throws Exception {
        byte[] command = {0x1b, 0x4a, (byte) unit, 0x00};
        mCommandData.write(command);
    }

    /**
     * Prints and feeds paper by lines.
     *
     * @param line FeedLine to print
     * @return Nothing
     * @throws Exception
     */
    public void addFeedLine(int line) throws Exception {
        byte[] command = {0x1b, 0x64, (byte) line, 0x00};
        mCommandData.write(command);
    }

    /**
     * Prints logo.
     *
     * @param key LogoKeyCode
     * @param Scale LogoScale
     * @return Nothing
     * @throws Exception
     * @see Sam4sBuilder#LOGO_NORMAL
     * @see Sam4sBuilder#LOGO_WIDTH_DOUBLE
     * @see Sam4sBuilder#LOGO_HEIGHT_DOUBLE
     * @see Sam4sBuilder#LOGO_WIDTH_HEIGHT_DOUBLE
     */
    public void addLogo(int key, int Scale) throws Exception {
        byte[] command = {0x1c, 0x70, (byte) key, 0x00, 0x00};
        switch (Scale) {
            case 0x30:
                command[3] = 0x00;
                break;
            case 0x31:
                command[3] = 0x01;
                break;
            case 0x32:
                command[3] = 0x02;
                break;
            case 0x33:
                command[3] = 0x03;
                break;
            case LOGO_NORMAL:
                command[3] = 0x00;
                break;
            case LOGO_WIDTH_DOUBLE:
                command[3] = 0x01;
                break;
            case LOGO_HEIGHT_DOUBLE:
                command[3] = 0x02;
                break;
            case LOGO_WIDTH_HEIGHT_DOUBLE:
                command[3] = 0x03;
                break;
            default:
                break;
        }
        mCommandData.write(command);
    }

    /**
     * Prints 1D bar code.
     *
     * @param data BarcodeData
     * @param type BarcodeType
     * @param hri BarcodeHri: Printing positions of the HRI character
     * @param font BarcodeFont: HRI character font.
     * @param width BarcodeWidth: Defines the width of bars of 1D barcode.
     * @param height BarcodeHeight: Defines the height of 1D barcode.
     * @return Nothing
     * @see Sam4sBuilder#HRI_NONE No print
     * @see Sam4sBuilder#HRI_ABOVE Print above the barcode
     * @see Sam4sBuilder#HRI_BELOW Print below the barcode
     * @see Sam4sBuilder#HRI_BOTH Print both the above and the below of the barcode
     * @see Sam4sBuilder#BARCODE_UPC_A UPC-A
     * @see Sam4sBuilder#BARCODE_UPC_E UPC-E
     * @see Sam4sBuilder#BARCODE_EAN13 EAN13
     * @see Sam4sBuilder#BARCODE_JAN13 JAN13
     * @see Sam4sBuilder#BARCODE_EAN8 EAN8
     * @see Sam4sBuilder#BARCODE_JAN8 JAN8
     * @see Sam4sBuilder#BARCODE_CODE39 CODE39
     * @see Sam4sBuilder#BARCODE_ITF ITF
     * @see Sam4sBuilder#BARCODE_CODABAR CODABAR
     * @see Sam4sBuilder#BARCODE_CODE93 CODE93
     * @see Sam4sBuilder#BARCODE_CODE128 CODE128
     */
    public void addBarcode(java.lang.String data, int type, int hri, int font, int width, int height)
            throws Exception {
        int size = data.getBytes().length;
        byte[] command = {0x1d, 0x48, (byte) hri,
                0x1d, 0x66, (byte) font,
                0x1d, 0x77, (byte) width,
                0x1d, 0x68, (byte) height,
                0x1d, 0x6b, 0x00, 0x00};
        switch (type) {
            case BARCODE_UPC_A:
                command[14] = 0x41;
                command[15] = (byte) size;
                break;
            case BARCODE_UPC_E:
                command[14] = 0x42;
                command[15] = (byte) size;
                break;
            case BARCODE_JAN13:
            case BARCODE_EAN13:
                command[14] = 0x43;
                command[15] = (byte) size;
                break;
            case BARCODE_JAN8:
            case BARCODE_EAN8:
                command[14] = 0x44;
                command[15] = (byte) size;
                break;
            case BARCODE_CODE39:
                command[14] = 0x45;
                command[15] = (byte) size;
                break;
            case BARCODE_ITF:
                command[14] = 0x46;
                command[15] = (byte) size;
                break;
            case BARCODE_CODABAR:
                command[14] = 0x47;
                command[15] = (byte) size;
                break;
            case BARCODE_CODE93:
                command[14] = 0x48;
                command[15] = (byte) size;
                break;
            case BARCODE_CODE128:
                command[14] = 0x49;
                command[15] = (byte) size;
                break;
            default:
                command[14] = 0x49;
                command[15] = (byte) size;
                break;
        }
        mCommandData.write(command);
        mCommandData.write(data.getBytes());
        mCommandData.write(0x00);
    }

    /**
     * Prints 2D code.
     *
     * @param data SymbolData
     * @param type SymbolType: 2D code type
     * @param level SymbolLevel
     * @param width SymbolWidth
     * @param height SymbolHeight
     * @param size SymbolSize
     * @return Nothing
     * @see Sam4sBuilder#SYMBOL_PDF417_STANDARD PDF417
     * @see Sam4sBuilder#SYMBOL_QRCODE_MODEL QRCODE
     * @see Sam4sBuilder#SYMBOL_DATAMATRIX_MODEL DATAMATRIX
     */

    public void addSymbol(java.lang.String data, int type, int level, int width, int height, int size)
            throws Exception {
        int l = data.getBytes().length + 3;
        switch (type) {
            case SYMBOL_PDF417_STANDARD:
                byte[] command = {0x1d, 0x28, 0x6b, (byte) (l % 256), (byte) (l / 256), 0x30, 0x50, 0x30};

                mCommandData.write(0x00);
                mCommandData.write(command);
                mCommandData.write(data.getBytes());
                mCommandData.write(new byte[]{0x1d, 0x28, 0x6b, 0x03, 0x00, 0x30, 0x51, 0x30});
                mCommandData.write(0x00);
                break;
            case SYMBOL_QRCODE_MODEL:
                byte[] command1 = {0x1d, 0x28, 0x6b, (byte) (l % 256), (byte) (l / 256), 0x31, 0x50, 0x30};
                mCommandData.write(0x00);
                mCommandData.write(command1);
                mCommandData.write(data.getBytes());
                mCommandData.write(new byte[]{0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x51, 0x30});
                mCommandData.write(0x00);
                break;
            case SYMBOL_DATAMATRIX_MODEL:
                byte[] command2 = {0x1d, 0x28, 0x6b, (byte) (l % 256), (byte) (l / 256), 0x36, 0x50, 0x30};
                mCommandData.write(0x00);
                mCommandData.write(command2);
                mCommandData.write(data.getBytes());
                mCommandData.write(new byte[]{0x1d, 0x28, 0x6b, 0x03, 0x00, 0x36, 0x51, 0x30});
                mCommandData.write(0x00);
                break;
            default:
                break;
        }
    }

    /**
     * Execute paper cut.
     *
     * @param mode CutMode: with CUT_FEED the paper is fed by 200 units before cutting.
     * @return Nothing
     * @throws Exception
     * @see Sam4sBuilder#CUT_NO_FEED No feed before paper cutting.
     * @see Sam4sBuilder#CUT_FEED Feed paper before paper cutting.
     * @see Sam4sBuilder#CUT_RESERVE
     */
    public void addCut(int mode) throws Exception {
        if (mode == CUT_FEED)
            addFeedUnit(200);

        byte[] command = {0x1d, 0x56, 0x00, 0x00};

        mCommandData.write(command);
    }

    /**
     * Opens the cash drawer.
     *
     * @param channel AddOpenCashDrawer: specify drawer 1 or 2
     * @param onTimer : specify the open signal output time
     * @return Nothing
     * @throws Exception
     * @see Sam4sBuilder#DRAWER_1 Drawer 1
     * @see Sam4sBuilder#DRAWER_2 Drawer 2
     */
    public void addOpenCashDrawer(int channel, int onTimer) throws Exception {
        byte[] command = {0x1b, 0x70,
                0x30, (byte) onTimer, 0x00};
        switch (channel) {
            case DRAWER_1:
                command[2] = 0x30;
                break;
            case DRAWER_2:
                command[2] = 0x31;
                break;
            default:
                command[2] = 0x30;
                break;
        }
        mCommandData.write(command);
    }

    /**
     * Write a sequence of printing command to Command Buffer
     *
     * @param Command command details
     * @return Nothing
     * @throws Exception
     */
    public void addCommand(byte[] Command) throws Exception {

        mCommandData.write(Command);

    }

    /**
     * The command to start a page.
     *
     * @return Nothing
     * @see Sam4sBuilder#addPageEnd
     */
    public void addPageBegin() throws Exception {
        byte[] command = {0x1b, 0x4c, 0x00};
        mCommandData.write(command);
    }

    /**
     * Command to end a page.
     *
     * @return Nothing
     * @see Sam4sBuilder#addPageBegin
     */
    public void addPageEnd() throws Exception {
        byte[] command = {0x0c, 0x00};
        mCommandData.write(command);
    }

    /**
     * Sets the area of character printing region using ESC and W commands. ex) in case of Landscape <br/>
     * * x: PrintregionXCoordinate<br/>
     * * y: PrintregionYCoordinate<br/>
     * * width: PrintregionWidth<br/>
     * * height: PrintregionHeight<br/>
     * * <br/>
     * *<br/>
     * *(0,0)-->X <br/>
     * *     |-----------------------------------------------|outregion <br/>
     * *     |  (x,y)*---------------------------           |<br/>
     * *     |       |  set only the region          |       |<br/>
     * *     |       |  will be printed              |  printing area<br/>
     * *     |       |                               |       |<br/>
     * *     |       |           (width,height)*     |       |<br/>
     * *     |-------|-------------------------------|       |<br/>
     * *     |---------------------------------------        |<br/>
     * *     V Y <br/>
     * <br/>
     * In case of Portrait, X-axis and Y-axis are inversed.<br/>
     * <br/>
     * <br/>
     * *(0,0)-->X <br/>
     * *     |-----------------------------------------------|outregion <br/>
     * *     |  (x,y)*---------------|                       |<br/>
     * *     |       |               |                       |<br/>
     * *     |       |               |                       |<br/>
     * *     |       |  set only the | region              printing area<br/>
     * *     |       |  will be      |                       |<br/>
     * *     |       |  printed.     |                       |<br/>
     * *     |       |               |                       |<br/>
     * *     |       | (width,height)*                       |<br/>
     * *     |                                               |<br/>
     * *     |-----------------------------------------------|<br/>
     * *     V Y <br/>
     *
     * @param x      :PrintregionXCoordinate
     * @param y      :PrintregionYCoordinate
     * @param width  :PrintregionWidth
     * @param height :PrintregionHeight
     * @return Nothing
     * @throws Exception
     * @see Sam4sBuilder#PARAM_UNSPECIFIED
     */
    public void addPageArea(int x, int y, int width, int height) throws Exception {
        byte[] command = {0x1b, 0x57,
                (byte) (x % 256), (byte) (x / 256),
                (byte) (y % 256), (byte) (y / 256),
                (byte) (width % 256), (byte) (width / 256),
                (byte) (height % 256), (byte) (height / 256), 0x00};

        mCommandData.write(command);
    }

    /**
     * Sets the print direction of printing region using ESC and T commands.
     *
     * @param turn AddPageDirectionTurn
     * @return Nothing
     * @throws Exception
     */
    public void addPageDirection(int turn) throws Exception {
        byte[] command = {0x1b, 0x54, (byte) turn, 0x00};
        mCommandData.write(command);
    }

    /**
     * Sets the print position for the next character using ESC and \ commands.
     *
     * @param h print start position H
     * @param v print start position V
     * @return Nothing
     */
    public void addPagePosition(int h, int v) throws Exception {
        byte[] command = {0x1b, 0x5c, (byte) h, (byte) v, 00};
        mCommandData.write(command);
    }

    /**
     * The page form feed command.
     *
     * @return Nothing
     * @throws Exception
     */
    public void addPageFormFeed() throws Exception {
        byte[] command = {0x1b, 0x0c, 0x00};
        mCommandData.write(command);
    }

    /**
     * Adds a raster bit image (GS v 0), scaled to a width that is a multiple of 32.
     *
     * @param image : The bitmap data to be printed
     * @param width : ImageWidth(unit:pixel)
     * @param height: ImageHeight(unit:pixel)
     * @return Nothing
     * @throws Exception
     */
    public void addImage(Bitmap image, int width, int height) throws Exception {
        // Makes an image row to be multiple of 32
        int w1 = IMAGE_WIDTH_MAX;
        if (width <= IMAGE_WIDTH_MAX) {
            if ((width % 32) != 0) {
                if (width < 32) {
                    w1 = 32;
                } else {
                    int w1_l = (width / 32) * 32;
                    int w1_r = (width / 32 + 1) * 32;
                    System.out.println("" + width + "" + w1_l + "" + w1_r);
                    if ((width - w1_l) >= (w1_r - width)) {
                        w1 = w1_r;
                    } else {
                        w1 = w1_l;
                    }
                }
            } else {
                w1 = width;
            }
        }

        double aspect = w1 / (double) width;
        int h1 = (int) (aspect * height);

        System.out.println("original printImage w=>" + width + "" + height);
        System.out.println("printImage w=>" + w1 + "" + h1);

        byte[] command = {0x1d, 0x76, 0x30, 0x00 ,0x00, 0x00, 0x00, 0x00};

        command[4] = (byte) (((w1 / 8)) % 256);
        command[5] = (byte) ((w1 / 8) / 256);

        command[6] = (byte) (h1 % 256);
        command[7] = (byte) (h1 / 256);

        mCommandData.write(command);
        if (bSharpenEnable == true) {
            Bitmap tempBitmap = createSharpenedImage(image, mSharpenMode);

            if (tempBitmap.getWidth() == w1 && tempBitmap.getHeight() == h1) {

                if (m_contrast == 0) {
                    int[] grayed = convertArgbToGrayscale(tempBitmap, tempBitmap.getWidth(), tempBitmap.getHeight());
                    byte[] src = createRawMonochromeData(grayed, tempBitmap.getWidth(), tempBitmap.getHeight());
                    mCommandData.write(src);
                    tempBitmap.recycle();
                } else {
                    Bitmap tempBitmap2 = AdjustContrast(tempBitmap, m_contrast);
                    tempBitmap.recycle();
                    int[] grayed = convertArgbToGrayscale(tempBitmap2, tempBitmap2.getWidth(), tempBitmap2.getHeight());
                    byte[] src = createRawMonochromeData(grayed, tempBitmap2.getWidth(), tempBitmap2.getHeight());
                    mCommandData.write(src);
                    tempBitmap2.recycle();
                }
            } else {
                Bitmap resizedbitmap = createBicubicResized(tempBitmap, w1, h1);

                if (m_contrast == 0) {
                    tempBitmap.recycle();
                    int[] grayed = convertArgbToGrayscale(resizedbitmap, resizedbitmap.getWidth(), resizedbitmap.getHeight());
                    byte[] src = createRawMonochromeData(grayed, resizedbitmap.getWidth(), resizedbitmap.getHeight());
                    mCommandData.write(src);
                    resizedbitmap.recycle();
                } else {
                    Bitmap tempBitmap2 = AdjustContrast(resizedbitmap, m_contrast);
                    tempBitmap.recycle();
                    resizedbitmap.recycle();
                    int[] grayed = convertArgbToGrayscale(tempBitmap2, tempBitmap2.getWidth(), tempBitmap2.getHeight());
                    byte[] src = createRawMonochromeData(grayed, tempBitmap2.getWidth(), tempBitmap2.getHeight());
                    mCommandData.write(src);
                    tempBitmap2.recycle();
                }
            }
        } else {
            if (image.getWidth() == w1 && image.getHeight() == h1) {
                if (m_contrast == 0) {
                    int[] grayed = convertArgbToGrayscale(image, image.getWidth(), image.getHeight());
                    byte[] src = createRawMonochromeData(grayed, image.getWidth(), image.getHeight());
                    mCommandData.write(src);
                } else {
                    Bitmap tempBitmap = AdjustContrast(image, m_contrast);
                    int[] grayed = convertArgbToGrayscale(tempBitmap, tempBitmap.getWidth(), tempBitmap.getHeight());
                    byte[] src = createRawMonochromeData(grayed, tempBitmap.getWidth(), tempBitmap.getHeight());
                    mCommandData.write(src);
                    tempBitmap.recycle();
                }
            } else {
                Bitmap resizedbitmap = createBicubicResized(image, w1, h1);

                if (m_contrast == 0) {
                    int[] grayed = convertArgbToGrayscale(resizedbitmap, resizedbitmap.getWidth(), resizedbitmap.getHeight());
                    byte[] src = createRawMonochromeData(grayed, resizedbitmap.getWidth(), resizedbitmap.getHeight());
                    mCommandData.write(src);
                    resizedbitmap.recycle();
                } else {
                    Bitmap tempBitmap = AdjustContrast(resizedbitmap, m_contrast);
                    resizedbitmap.recycle();
                    int[] grayed = convertArgbToGrayscale(tempBitmap, tempBitmap.getWidth(), tempBitmap.getHeight());
                    byte[] src = createRawMonochromeData(grayed, tempBitmap.getWidth(), tempBitmap.getHeight());
                    mCommandData.write(src);
                    tempBitmap.recycle();
                }
            }
        }

        mCommandData.write(0x00);
    }


    /**
     * Adds a black and white bit image; only pure black pixels are printed.
     *
     * @param image   : The bitmap data to be printed
     * @param bHalftone : true: row-wise data (8 horizontal dots per byte), false: column-wise data (8 vertical dots per byte)
     * @return Nothing
     * @throws Exception
     */
    public void addImage(Bitmap image, boolean bHalftone) throws Exception {
        int i, j;
        int w = image.getWidth();
        int h = image.getHeight();

        int[] pixels = new int[w * h];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

        if (bHalftone) {
            // width is multiple of 8
            int ws = (w + 7) / 8;
            byte[] command = {0x1d, 0x76, 0x30, 0x00, (byte) (ws % 256), (byte) (ws / 256), (byte) (h % 256), (byte) (h / 256)};
            mCommandData.write(command);

            byte[] src = new byte[ws * h];

            int bit = 0x80;
            int data = 0;

            for (j = 0; j < h; j++) {
                data = 0;
                bit = 0x80;
                for (i = 0; i < w; i++) {
                    if (pixels[j * w + i] == Color.BLACK) {
                        data |= bit;
                    }
                    bit = bit >> 1;

                    if (bit == 0) {
                        src[j * ws + (i) / 8] = (byte) data;
                        data = 0;
                        bit = 0x80;
                    }
                }
                // store the last, partly filled byte of the row
                if (bit != 0x80) {
                    src[j * ws + w / 8] = (byte) data;
                }

            }
            mCommandData.write(src);
        } else {
            // Width rounded up to a multiple of 8, height in bytes of 8 dots
            int wr = (w + 7) & ~7;
            int hs = (h + 7) / 8;
            byte[] command = {0x1d, 0x2a, (byte) (wr / 8), (byte) hs};
            mCommandData.write(command);

            byte[] src = new byte[wr * hs];
            Arrays.fill(src, (byte) 0x00);

            int bit = 0;
            for (j = 0; j < h; j++) {
                if (bit == 0) {
                    bit = 0x80;
                }
                for (i = 0; i < w; i++) {
                    int addr = j / 8 + i * hs;
                    if (pixels[j * w + i] == Color.BLACK) {
                        src[addr] |= bit;
                    } else {
                        src[addr] &= bit ^ 0xff;     // bit reverse
                    }
                }
                bit = bit >> 1;
            }
            mCommandData.write(src);
        }
    }


    /**
     * Adds a bit image.
     *
     * @param image   : The bitmap data to be printed
     * @param bHalftone : Layout used when bHigh is false, see {@link #addImage(Bitmap, boolean)}
     * @param bHigh   : true: 4 bits per pixel for the five gray levels produced by {@link #convertArgbToGrayLevel}
     * @return Nothing
     * @throws Exception
     */
    public void addImage(Bitmap image, boolean bHalftone, boolean bHigh) throws Exception {
        if (!bHigh)
            addImage(image, bHalftone);
        else {
            int i, j;
            int w = image.getWidth();
            int h = image.getHeight();

            int[] pixels = new int[w * h];
            image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

            int ws = (w + 7) / 8;
            int hs = (h + 7) / 8;
            byte[] command = {0x1d, 0x76, 0x30, 0x00, (byte) (ws * 4 % 256), (byte) (ws * 4 / 256), (byte) (hs * 8 % 256), (byte) (hs * 8 / 256)};
            mCommandData.write(command);

            int lineBytes = ws * 4;
            byte[] src = new byte[hs * lineBytes * 8];
            Arrays.fill(src, (byte) 0x00);

            // two pixels per byte, high nibble first
            for (j = 0; j < h; j++) {
                int data = 0;
                int mask = 0xf0;
                for (i = 0; i < w; i++) {
                    int pixel = pixels[j * w + i];
                    if (pixel == 0xffcccccc) {
                        data |= mask & 0x11;
                    }
                    if (pixel == 0xff999999) {
                        data |= mask & 0x22;
                    }
                    if (pixel == 0xff666666) {
                        data |= mask & 0x33;
                    }
                    if (pixel == 0xff333333) {
                        data |= mask & 0x44;
                    }
                    if (pixel == Color.BLACK) {
                        data |= mask & 0x55;
                    }
                    mask = mask >> 4;
                    if (mask == 0) {
                        src[j * lineBytes + i / 2] = (byte) data;
                        data = 0;
                        mask = 0xf0;
                    }
                }
            }
            mCommandData.write(src);
        }
    }


    /**
     * Converts ARGB data to five gray levels with error diffusion.
     *
     * @param bitmap : getPixels
     * @param width  : image width
     * @param height : image height
     * @return Convert data
     */
    public int[] convertArgbToGrayLevel(Bitmap bitmap, int width, int height) {
        int pixel;
        int[] mapPixels;
        mapPixels = new int[width * height];

        try {
            bitmap.getPixels(mapPixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

            //Grayscale
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int index = y * width + x;
                    pixel = mapPixels[index];

                    int R = Color.red(pixel);
                    int G = Color.green(pixel);
                    int B = Color.blue(pixel);
                    int A = Color.alpha(pixel);

                    // alpha consideration when colors are combined on white background.
                    if (A != 0xff) {
                        R = (R * A + (255 - A) * 255) / 255;
                        G = (G * A + (255 - A) * 255) / 255;
                        B = (B * A + (255 - A) * 255) / 255;
                    }

                    float originfPixelValue = 0.299f * R + 0.587f * G + 0.114f * B;
                    float fPixelValue = originfPixelValue;

                    // brightness adjustment

                    if (m_divPorint <= 128) {
                        fPixelValue = fPixelValue * (1 + (128 - m_divPorint) / 128.0f);

                    } else if (m_divPorint > 128) {
                        fPixelValue = fPixelValue * m_divPorint / 128.0f;
                        int nsuboffset = 2 * (m_divPorint - 128);
                        fPixelValue -= nsuboffset;
                    }

                    if (fPixelValue < 0) {
                        fPixelValue = 0;
                    }
                    if (fPixelValue > 255) {
                        fPixelValue = 255;
                    }

                    mapPixels[index] = (int) fPixelValue;
                }
            }

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int index = y * width + x;
                    int err = 0;

                    pixel = mapPixels[index];

                    if (pixel < 26) {
                        mapPixels[index] = Color.BLACK;
                        err = pixel - 0;
                        if (err < 0) {
                            err = 0;
                        }
                    }
                    else if (pixel < 76) {
                        mapPixels[index] = 0xff333333;
                        err = pixel - 51;
                    }
                    else if (pixel < 128) {
                        mapPixels[index] = 0xff666666;
                        err = pixel - 102;
                    }
                    else if (pixel < 178) {
                        mapPixels[index] = 0xff999999;
                        err = pixel - 153;
                    }
                    else if (pixel < 229) {
                        mapPixels[index] = 0xffcccccc;
                        err = pixel - 204;
                    }
                    else {
                        mapPixels[index] = Color.WHITE;
                        err = pixel - 255;
                        if (err > 0) {
                            err = 0;
                        }
                    }

                    // Right
                    if (x < width - 1) {
                        mapPixels[index + 1] += (err * 5 + 16) >> 5;
                        if (x < width - 2)
                            mapPixels[index + 2] += (err * 3 + 16) >> 5;
                    }

                    if (y < height - 1) {
                        // 2 Row
                        if (x > 1)
                            mapPixels[index + width - 2] += (err * 2 + 16) >> 5;
                        if (x > 0)
                            mapPixels[index + width - 1] += (err * 4 + 16) >> 5;
                        mapPixels[index + width] += (err * 5 + 16) >> 5;
                        if (x < width - 1)
                            mapPixels[index + width + 1] += (err * 4 + 16) >> 5;
                        if (x < width - 2)
                            mapPixels[index + width + 2] += (err * 2 + 16) >> 5;

                        // 3 Row
                        if (y < height - 2) {
                            if (x != 0)
                                mapPixels[index + width * 2 - 1] += (err * 2 + 16) >> 5;
                            mapPixels[index + width * 2] += (err * 3 + 16) >> 5;
                            if (x < width - 1)
                                mapPixels[index + width * 2 + 1] += (err * 2 + 16) >> 5;
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            System.out.println("convertArgbToGrayLevel6 exception : " + e.getLocalizedMessage());
        }
        return mapPixels;
    }

    public int[] convertArgbToGrayscale(Bitmap bitmap, int width, int height) {
        int pixel;
        int[] mapPixels;
        mapPixels = new int[width * height];

        try {
            bitmap.getPixels(mapPixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

            //Grayscale
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int index = y * width + x;
                    pixel = mapPixels[index];

                    int R = Color.red(pixel);
                    int G = Color.green(pixel);
                    int B = Color.blue(pixel);
                    int A = Color.alpha(pixel);

                    // alpha consideration when colors are combined on white background.
                    if (A != 0xff) {
                        R = (R * A + (255 - A) * 255) / 255;
                        G = (G * A + (255 - A) * 255) / 255;
                        B = (B * A + (255 - A) * 255) / 255;
                    }

                    float originfPixelValue = 0.299f * R + 0.587f * G + 0.114f * B;
                    float fPixelValue = originfPixelValue;

                    // brightness adjustment

                    if (m_divPorint <= 128) {
                        fPixelValue = fPixelValue * (1 + (128 - m_divPorint) / 128.0f);

                    } else if (m_divPorint > 128) {
                        fPixelValue = fPixelValue * m_divPorint / 128.0f;
                        int nsuboffset = 2 * (m_divPorint - 128);
                        fPixelValue -= nsuboffset;
                    }

                    if (fPixelValue < 0) {
                        fPixelValue = 0;
                    }
                    if (fPixelValue > 255) {
                        fPixelValue = 255;
                    }

                    mapPixels[index] = (int) fPixelValue;
                }
            }

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int index = y * width + x;
                    int err = 0;
                    int threshhold = 127;

                    pixel = mapPixels[index];

                    if (pixel > threshhold) {
                        mapPixels[index] = Color.WHITE;
                        err = pixel - 255;
                        if (err > 0) {
                            err = 0;
                        }
                    } else {
                        mapPixels[index] = Color.BLACK;
                        err = pixel - 0;
                        if (err < 0) {
                            err = 0;
                        }
                    }

                    // Right
                    if (x < width - 1) {
                        mapPixels[index + 1] += (err * 5 + 16) >> 5;
                        if (x < width - 2) {
                            mapPixels[index + 2] += (err * 3 + 16) >> 5;
                        }
                    }

                    if (y < height - 1) {
                        // 2 Row
                        if (x > 1) {
                            mapPixels[index + width - 2] += (err * 2 + 16) >> 5;
                        }
                        if (x > 0) {
                            mapPixels[index + width - 1] += (err * 4 + 16) >> 5;
                        }
                        mapPixels[index + width] += (err * 5 + 16) >> 5;
                        if (x < width - 1) {
                            mapPixels[index + width + 1] += (err * 4 + 16) >> 5;
                        }
                        if (x < width - 2) {
                            mapPixels[index + width + 2] += (err * 2 + 16) >> 5;
                        }

                        // 3 Row
                        if (y < height - 2) {
                            if (x != 0) {
                                mapPixels[index + width * 2 - 1] += (err * 2 + 16) >> 5;
                            }

                            mapPixels[index + width * 2] += (err * 3 + 16) >> 5;
                            if (x < width - 1) {
                                mapPixels[index + width * 2 + 1] += (err * 2 + 16) >> 5;
                            }
                        }
                    }
                }
            }

        }
        catch (Exception e) {
            System.out.println("convertArgbToGrayscale exception : " + e.getLocalizedMessage());
        }
        return mapPixels;
    }


    /**
     * Packs black pixels into monochrome data, 8 pixels per byte.
     *
     * @param mapPixels : pixels
     * @param w         : image width
     * @param h         : image height
     * @return Raw data
     */
    private byte[] createRawMonochromeData(int[] mapPixels, int w, int h) {
        int pixelCount = w * h;
        // calculate the size of the monochrome image data
        int monochromeSize = pixelCount / 8;

        byte[] monochromeImage = new byte[monochromeSize];

        for (int pos = 0; pos < pixelCount; pos += 8) {
            int temp = 0;
            // 0
            if (mapPixels[pos] == Color.BLACK) {
                temp |= 0x80;
            }

            // 1
            if (mapPixels[pos + 1] == Color.BLACK) {
                temp |= 0x40;
            }

            // 2
            if (mapPixels[pos + 2] == Color.BLACK) {
                temp |= 0x20;
            }

            // 3
            if (mapPixels[pos + 3] == Color.BLACK) {
                temp |= 0x10;
            }

            // 4
            if (mapPixels[pos + 4] == Color.BLACK) {
                temp |= 0x08;
            }
            // 5
            if (mapPixels[pos + 5] == Color.BLACK) {
                temp |= 0x04;
            }
            // 6
            if (mapPixels[pos + 6] == Color.BLACK) {
                temp |= 0x02;
            }
            // 7
            if (mapPixels[pos + 7] == Color.BLACK) {
                temp |= 0x01;
            }

            monochromeImage[pos / 8] = (byte) temp;
        }

        return monochromeImage;
    }

    /**
     * Adds an image as raster blocks of 192 lines.
     *
     * @param image : The bitmap data to be printed
     * @param w     : image width
     * @param h     : image height
     * @return Nothing
     * @throws Exception
     */
    public void addImageParcel(Bitmap image, int w, int h) throws Exception {
        // Makes an image row to be multiple of 32
        int w1 = IMAGE_WIDTH_MAX;
        if (w <= IMAGE_WIDTH_MAX) {
            if ((w % 32) != 0) {
                if (w < 32) {
                    w1 = 32;
                } else {
                    int w1_l = (w / 32) * 32;
                    int w1_r = (w / 32 + 1) * 32;
                    System.out.println("" + w + "" + w1_l + "" + w1_r);
                    if ((w - w1_l) >= (w1_r - w)) {
                        w1 = w1_r;
                    } else {
                        w1 = w1_l;
                    }
                }
            } else {
                w1 = w;
            }
        }

        double aspect = (double) w1 / w;
        int h1 = (int) (aspect * h);
        System.out.println("original printImage w=>" + w + "" + h);
        System.out.println("printImage w=>" + w1 + "" + h1);

        Bitmap tempBitmap;

        if (bSharpenEnable == true) {
            Bitmap tempBitmap2 = createSharpenedImage(image, mSharpenMode);
            if (tempBitmap2.getWidth() == w1 && tempBitmap2.getHeight() == h1) {
                tempBitmap = tempBitmap2;
                tempBitmap2 = null;

                if (m_contrast == 0) {
                    int[] grayed = convertArgbToGrayscale(tempBitmap, tempBitmap.getWidth(), tempBitmap.getHeight());
                    createRawParcelData(grayed, tempBitmap.getWidth(), tempBitmap.getHeight());
                    tempBitmap.recycle();
                } else {
                    Bitmap tempBitmap3 = AdjustContrast(tempBitmap, m_contrast);
                    tempBitmap.recycle();
                    int[] grayed = convertArgbToGrayscale(tempBitmap3, tempBitmap3.getWidth(), tempBitmap3.getHeight());
                    createRawParcelData(grayed, tempBitmap3.getWidth(), tempBitmap3.getHeight());
                    tempBitmap3.recycle();
                }
            } else {
                Bitmap tempBitmap3 = createBicubicResized(tempBitmap2, w1, h1);

                if (m_contrast == 0) {
                    tempBitmap2.recycle();
                    int[] grayed = convertArgbToGrayscale(tempBitmap3, tempBitmap3.getWidth(), tempBitmap3.getHeight());
                    createRawParcelData(grayed, tempBitmap3.getWidth(), tempBitmap3.getHeight());
                    tempBitmap3.recycle();
                } else {
                    Bitmap tempBitmap4 = AdjustContrast(tempBitmap3, m_contrast);
                    tempBitmap2.recycle();
                    tempBitmap3.recycle();
                    int[] grayed = convertArgbToGrayscale(tempBitmap4, tempBitmap4.getWidth(), tempBitmap4.getHeight());
                    createRawParcelData(grayed, tempBitmap4.getWidth(), tempBitmap4.getHeight());
                    tempBitmap4.recycle();
                }
            }
        } else {
            if (image.getWidth() == w1 && image.getHeight() == h1) {
                if (m_contrast == 0) {
                    int[] grayed = convertArgbToGrayscale(image, image.getWidth(), image.getHeight());
                    createRawParcelData(grayed, image.getWidth(), image.getHeight());
                } else {
                    Bitmap tempBitmap2 = AdjustContrast(image, m_contrast);
                    int[] grayed = convertArgbToGrayscale(tempBitmap2, tempBitmap2.getWidth(), tempBitmap2.getHeight());
                    createRawParcelData(grayed, tempBitmap2.getWidth(), tempBitmap2.getHeight());
                    tempBitmap2.recycle();
                }
            } else {
                tempBitmap = createBicubicResized(image, w1, h1);

                if (m_contrast == 0) {
                    int[] grayed = convertArgbToGrayscale(tempBitmap, tempBitmap.getWidth(), tempBitmap.getHeight());
                    createRawParcelData(grayed, tempBitmap.getWidth(), tempBitmap.getHeight());
                    tempBitmap.recycle();
                } else {
                    Bitmap tempBitmap2 = AdjustContrast(tempBitmap, m_contrast);
                    tempBitmap.recycle();
                    int[] grayed = convertArgbToGrayscale(tempBitmap2, tempBitmap2.getWidth(), tempBitmap2.getHeight());
                    createRawParcelData(grayed, tempBitmap2.getWidth(), tempBitmap2.getHeight());
                    tempBitmap2.recycle();
                }
            }
        }

    }

    /**
     * Adds an image as LZ77 compressed raster blocks of 192 lines.
     * A block that cannot be compressed is sent uncompressed.
     *
     * @param image : The bitmap data to be printed
     * @param w     : image width
     * @param h     : image height
     * @return Nothing
     * @throws Exception
     */
    public void addImageDeflate(Bitmap image, int w, int h) throws Exception {
        // Makes an image row to be multiple of 32
        int w1 = IMAGE_WIDTH_MAX;
        if (w <= IMAGE_WIDTH_MAX) {
            if ((w % 32) != 0) {
                if (w < 32) {
                    w1 = 32;
                } else {
                    int w1_l = (w / 32) * 32;
                    int w1_r = (w / 32 + 1) * 32;
                    Log.d("addImageDeflate", "" + w + "" + w1_l + "" + w1_r);
                    if ((w - w1_l) >= (w1_r - w)) {
                        w1 = w1_r;
                    } else {
                        w1 = w1_l;
                    }
                }
            } else {
                w1 = w;
            }
        }

        double aspect = (double) w1 / w;
        int h1 = (int) (aspect * h);
        Log.d("addImageDeflate", "original printImage w=>" + w + "" + h);
        Log.d("addImageDeflate", "printImage w=>" + w1 + "" + h1);

        Bitmap tempBitmap;

        if (bSharpenEnable == true) {

            Bitmap tempBitmap2 = createSharpenedImage(image, mSharpenMode);
            if (tempBitmap2.getWidth() == w1 && tempBitmap2.getHeight() == h1) {
                tempBitmap = tempBitmap2;

                if (m_contrast == 0) {
                    int[] grayed = convertArgbToGrayscale(tempBitmap, tempBitmap.getWidth(), tempBitmap.getHeight());
                    createRawDeflated(grayed, tempBitmap.getWidth(), tempBitmap.getHeight());
                    tempBitmap.recycle();
                } else {
                    Bitmap tempBitmap3 = AdjustContrast(tempBitmap, m_contrast);
                    tempBitmap.recycle();
                    int[] grayed = convertArgbToGrayscale(tempBitmap3, tempBitmap3.getWidth(), tempBitmap3.getHeight());
                    createRawDeflated(grayed, tempBitmap3.getWidth(), tempBitmap3.getHeight());
                    tempBitmap3.recycle();
                }
            } else {
                Bitmap tempBitmap3 = createBicubicResized(tempBitmap2, w1, h1);

                if (m_contrast == 0) {
                    tempBitmap2.recycle();
                    int[] grayed = convertArgbToGrayscale(tempBitmap3, tempBitmap3.getWidth(), tempBitmap3.getHeight());
                    createRawDeflated(grayed, tempBitmap3.getWidth(), tempBitmap3.getHeight());
                    tempBitmap3.recycle();
                } else {
                    Bitmap tempBitmap4 = AdjustContrast(tempBitmap3, m_contrast);
                    tempBitmap2.recycle();
                    tempBitmap3.recycle();
                    int[] grayed = convertArgbToGrayscale(tempBitmap4, tempBitmap4.getWidth(), tempBitmap4.getHeight());
                    createRawDeflated(grayed, tempBitmap4.getWidth(), tempBitmap4.getHeight());
                    tempBitmap4.recycle();
                }
            }
        } else {
            if (image.getWidth() == w1 && image.getHeight() == h1) {
                if (m_contrast == 0) {
                    int[] grayed = convertArgbToGrayscale(image, image.getWidth(), image.getHeight());
                    createRawDeflated(grayed, image.getWidth(), image.getHeight());
                } else {
                    Bitmap tempBitmap2 = AdjustContrast(image, m_contrast);
                    int[] grayed = convertArgbToGrayscale(tempBitmap2, tempBitmap2.getWidth(), tempBitmap2.getHeight());
                    createRawDeflated(grayed, tempBitmap2.getWidth(), tempBitmap2.getHeight());
                    tempBitmap2.recycle();
                }
            } else {
                tempBitmap = createBicubicResized(image, w1, h1);

                if (m_contrast == 0) {
                    int[] grayed = convertArgbToGrayscale(tempBitmap, tempBitmap.getWidth(), tempBitmap.getHeight());
                    createRawDeflated(grayed, tempBitmap.getWidth(), tempBitmap.getHeight());
                    tempBitmap.recycle();
                } else {
                    Bitmap tempBitmap2 = AdjustContrast(tempBitmap, m_contrast);
                    tempBitmap.recycle();
                    int[] grayed = convertArgbToGrayscale(tempBitmap2, tempBitmap2.getWidth(), tempBitmap2.getHeight());
                    createRawDeflated(grayed, tempBitmap2.getWidth(), tempBitmap2.getHeight());
                    tempBitmap2.recycle();
                }
            }
        }
    }

    private void createRawParcelData(int[] mapPixels, int w, int h) throws Exception {
        int ph = 24 * 8;                           // lines per block
        int jobcount = (h + ph - 1) / (ph);

        // calculate the size of the monochrome image data of one block
        int monochromeSize = (w * ph) / 8;
        byte[] monochromeImage = new byte[monochromeSize];

        for (int k = 0; k < jobcount; k++) {
            // data send command
            byte[] imageCommand = {0x1d, 0x76, 0x30, 0x00,
                    0x00, 0x00,
                    0x00, 0x00};

            int wb = w / 8;
            imageCommand[4] = (byte) (wb % 256);
            imageCommand[5] = (byte) (wb / 256);

            int startLine = k * ph;
            int lines = h - startLine;
            if (lines > ph) {
                lines = ph;
            }
            imageCommand[6] = (byte) (lines % 256);
            imageCommand[7] = (byte) (lines / 256);

            mCommandData.write(imageCommand);

            for (int line = 0; line < lines; line++) {
                int pos = (startLine + line) * w;
                for (int x = 0; x < w; x += 8) {
                    int temp = 0;
                    // 0
                    if (mapPixels[pos++] == Color.BLACK) {
                        temp |= 0x80;
                    }
                    // 1
                    if (mapPixels[pos++] == Color.BLACK) {
                        temp |= 0x40;
                    }
                    // 2
                    if (mapPixels[pos++] == Color.BLACK) {
                        temp |= 0x20;
                    }
                    // 3
                    if (mapPixels[pos++] == Color.BLACK) {
                        temp |= 0x10;
                    }
                    // 4
                    if (mapPixels[pos++] == Color.BLACK) {
                        temp |= 0x08;
                    }
                    // 5
                    if (mapPixels[pos++] == Color.BLACK) {
                        temp |= 0x04;
                    }
                    // 6
                    if (mapPixels[pos++] == Color.BLACK) {
                        temp |= 0x02;
                    }
                    // 7
                    if (mapPixels[pos++] == Color.BLACK) {
                        temp |= 0x01;
                    }
                    monochromeImage[(line * w + x) / 8] = (byte) temp;
                }
            }

            mCommandData.write(monochromeImage, 0, lines * w / 8);
            mCommandData.write(0x00);
        }
    }

    private void createRawDeflated(int[] mapPixels, int w, int h) throws Exception {
        int ph = 24 * 8;                           // lines per block
        int jobcount = (h + ph - 1) / (ph);
        int ew = (w + 7) / 8;

        byte[] monochromeImage = new byte[ew * ph];

        Log.d("createRawDeflated", "begin");

        for (int k = 0; k < jobcount; k++) {
            // data send command
            byte[] imageCommand = {0x1d, 0x76, 0x7f, 0x00,
                    0x00, 0x00,
                    0x00, 0x00};

            imageCommand[4] = (byte) (ew % 256);
            imageCommand[5] = (byte) (ew / 256);

            // Number of lines
            int startLine = k * ph;
            int lines = h - startLine;
            if (lines > ph) {
                lines = ph;
            }
            imageCommand[6] = (byte) (lines % 256);
            imageCommand[7] = (byte) (lines / 256);

            for (int line = 0; line < lines; line++) {
                int pos = (startLine + line) * w;
                for (int x = 0; x < w; x += 8) {
                    int temp = 0;
                    // 0
                    if (mapPixels[pos++] == Color.BLACK) {
                        temp |= 0x80;
                    }
                    // 1
                    if (mapPixels[pos++] == Color.BLACK) {
                        temp |= 0x40;
                    }
                    // 2
                    if (mapPixels[pos++] == Color.BLACK) {
                        temp |= 0x20;
                    }
                    // 3
                    if (mapPixels[pos++] == Color.BLACK) {
                        temp |= 0x10;
                    }
                    // 4
                    if (mapPixels[pos++] == Color.BLACK) {
                        temp |= 0x08;
                    }
                    // 5
                    if (mapPixels[pos++] == Color.BLACK) {
                        temp |= 0x04;
                    }
                    // 6
                    if (mapPixels[pos++] == Color.BLACK) {
                        temp |= 0x02;
                    }
                    // 7
                    if (mapPixels[pos++] == Color.BLACK) {
                        temp |= 0x01;
                    }
                    monochromeImage[(line * w + x) / 8] = (byte) temp;
                }
            }

            Sam4sDeflate deflate = new Sam4sDeflate();

            Log.d("createRawDeflated", "Lz77_Coding begin");
            int dataLength = lines * ew;
            Lz77Data lzData = deflate.Lz77_Coding(monochromeImage, 0, dataLength);

            Log.d("createRawDeflated", "Lz77_Coding end");

            if (lzData != null) {
                byte[] ucData = lzData.getData();

                mCommandData.write(imageCommand);

                mCommandData.write(ucData.length % 256);
                mCommandData.write(ucData.length / 256);

                mCommandData.write(ucData);
            } else {
                // send the block uncompressed
                imageCommand[2] = 0x30;
                imageCommand[3] = 0x00;

                mCommandData.write(imageCommand);
                mCommandData.write(monochromeImage, 0, dataLength);

            }
            mCommandData.write(0x0);
        }
        Log.d("createRawDeflated", "end");
    }


    /**
     * Resizes an image with bicubic interpolation.
     *
     * @param bitmap    : input image
     * @param newWidth  : new width
     * @param newHeight : new height
     * @return Outputimage
     */

    public Bitmap createBicubicResized(Bitmap bitmap, int newWidth, int newHeight) throws Exception {
        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();

        float xscale = (float) srcWidth / newWidth;
        float yscale = (float) srcHeight / newHeight;

        int[] pixels_srcColor = new int[4 * 4 * 4];         // 4x4 source pixels, 4 channels each
        int[] mapPixels = new int[srcWidth * srcHeight];
        int[] mOutPixels = new int[newWidth * newHeight];
        float[] xcoef = new float[4];
        float[] ycoef = new float[4];
        int[] weights = new int[16];                         // weights[col * 4 + row], scaled by 1024
        int[] cols = new int[4];
        int[] rows = new int[4];

        bitmap.getPixels(mapPixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        System.out.println("createBicubicResized :: getPixels");
        for (int y = 0; y < newHeight; y++) {
            for (int x = 0; x < newWidth; x++) {
                int srcX = srcWidth * x / newWidth;
                int srcY = srcHeight * y / newHeight;

                float a = x * xscale - srcX;
                xcoef[0] = ((3.0F - a) * a - 2.0F) * a / 6.0F;
                xcoef[1] = (((a - 2.0F) * a - 1.0F) * a + 2.0F) / 2.0F;
                xcoef[2] = ((1.0F - a) * a + 2.0F) * a / 2.0F;
                xcoef[3] = (a * a - 1.0F) * a / 6.0F;

                float b = y * yscale - srcY;
                ycoef[0] = ((3.0F - b) * b - 2.0F) * b / 6.0F;
                ycoef[1] = (((b - 2.0F) * b - 1.0F) * b + 2.0F) / 2.0F;
                ycoef[2] = ((1.0F - b) * b + 2.0F) * b / 2.0F;
                ycoef[3] = (b * b - 1.0F) * b / 6.0F;

                for (int col = 0; col < 4; col++) {
                    for (int row = 0; row < 4; row++) {
                        weights[col * 4 + row] = (int) (xcoef[col] * ycoef[row] * 1024.0F);
                    }
                }

                // neighbours, clamped to the image
                cols[0] = srcX < 1 ? 0 : srcX - 1;
                cols[1] = srcX;
                cols[2] = srcX + 1 >= srcWidth ? srcWidth - 1 : srcX + 1;
                cols[3] = srcX + 2 >= srcWidth ? srcWidth - 1 : srcX + 2;
                rows[0] = srcY < 1 ? 0 : srcY - 1;
                rows[1] = srcY;
                rows[2] = srcY + 1 >= srcHeight ? srcHeight - 1 : srcY + 1;
                rows[3] = srcY + 2 >= srcHeight ? srcHeight - 1 : srcY + 2;

                for (int row = 0; row < 4; row++) {
                    for (int col = 0; col < 4; col++) {
                        int color = mapPixels[rows[row] * srcWidth + cols[col]];
                        if (color == 0) {
                            color = -1;         // fully transparent pixels count as white
                        }
                        int base = (row * 4 + col) * 4;
                        pixels_srcColor[base] = color & 0xff;
                        pixels_srcColor[base + 1] = color >> 8 & 0xff;
                        pixels_srcColor[base + 2] = color >> 16 & 0xff;
                        pixels_srcColor[base + 3] = color >> 24 & 0xff;
                    }
                }

                // channels from alpha down to blue
                int outColor = 0;
                for (int channel = 3; channel >= 0; channel--) {
                    int sum = 0;
                    for (int row = 0; row < 4; row++) {
                        for (int col = 0; col < 4; col++) {
                            sum += pixels_srcColor[(row * 4 + col) * 4 + channel] * weights[col * 4 + row];
                        }
                    }
                    sum = sum >> 10;
                    if (sum > 255) {
                        sum = 255;
                    }
                    if (sum < 0) {
                        sum = 0;
                    }
                    outColor = (outColor << 8) + sum;
                }

                mOutPixels[y * newWidth + x] = outColor;
            }
        }

        System.out.println("createBicubicResized :: mOutPixels");
        Bitmap bitmap1 = Bitmap.createBitmap(mOutPixels, newWidth, newHeight, Bitmap.Config.ARGB_8888);

        return bitmap1;
    }

    /**
     * Resizes a clipped region of an image with bicubic interpolation.
     *
     * @param bitmap      : input image
     * @param bhorizontal : left of the region
     * @param begin_v     : top of the region
     * @param clip_width  : width of the region
     * @param clip_height : height of the region
     * @param newWidth    : new width
     * @param newHeight   : new height
     * @return Outputimage, or the input image when the region is empty
     */

    public Bitmap createBicubicResized(Bitmap bitmap, int bhorizontal, int begin_v, int clip_width, int clip_height, int newWidth, int newHeight) throws Exception {
        if (bhorizontal + clip_width > bitmap.getWidth())
            clip_width = bitmap.getWidth() - bhorizontal;
        if (begin_v + clip_height > bitmap.getHeight())
            clip_height = bitmap.getHeight() - begin_v;

        if (clip_width <= 0 || clip_height <= 0)
            return bitmap;

        float xscale = clip_width / (float) newWidth;
        float yscale = clip_height / (float) newHeight;

        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();

        int[] pixels_srcColor = new int[4 * 4 * 4];         // 4x4 source pixels, 4 channels each
        int[] mapPixels = new int[srcWidth * srcHeight];
        int[] mOutPixels = new int[newWidth * newHeight];
        float[] xcoef = new float[4];
        float[] ycoef = new float[4];
        int[] weights = new int[16];                         // weights[col * 4 + row], scaled by 1024
        int[] cols = new int[4];
        int[] rows = new int[4];

        bitmap.getPixels(mapPixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        System.out.println("createBicubicResized :: getPixels");
        for (int y = 0; y < newHeight; y++) {
            for (int x = 0; x < newWidth; x++) {
                int offsetX = clip_width * x / newWidth;
                int offsetY = clip_height * y / newHeight;

                float a = x * xscale - offsetX;
                xcoef[0] = ((3.0F - a) * a - 2.0F) * a / 6.0F;
                xcoef[1] = (((a - 2.0F) * a - 1.0F) * a + 2.0F) / 2.0F;
                xcoef[2] = ((1.0F - a) * a + 2.0F) * a / 2.0F;
                xcoef[3] = (a * a - 1.0F) * a / 6.0F;

                float b = y * yscale - offsetY;
                ycoef[0] = ((3.0F - b) * b - 2.0F) * b / 6.0F;
                ycoef[1] = (((b - 2.0F) * b - 1.0F) * b + 2.0F) / 2.0F;
                ycoef[2] = ((1.0F - b) * b + 2.0F) * b / 2.0F;
                ycoef[3] = (b * b - 1.0F) * b / 6.0F;

                for (int col = 0; col < 4; col++) {
                    for (int row = 0; row < 4; row++) {
                        weights[col * 4 + row] = (int) (xcoef[col] * ycoef[row] * 1024.0F);
                    }
                }

                int srcX = offsetX + bhorizontal;
                int srcY = offsetY + begin_v;

                // neighbours, clamped to the image
                cols[0] = srcX < 1 ? 0 : srcX - 1;
                cols[1] = srcX;
                cols[2] = srcX + 1 >= srcWidth ? srcWidth - 1 : srcX + 1;
                cols[3] = srcX + 2 >= srcWidth ? srcWidth - 1 : srcX + 2;
                rows[0] = srcY < 1 ? 0 : srcY - 1;
                rows[1] = srcY;
                rows[2] = srcY + 1 >= srcHeight ? srcHeight - 1 : srcY + 1;
                rows[3] = srcY + 2 >= srcHeight ? srcHeight - 1 : srcY + 2;

                for (int row = 0; row < 4; row++) {
                    for (int col = 0; col < 4; col++) {
                        int color = mapPixels[rows[row] * srcWidth + cols[col]];
                        if (color == 0) {
                            color = -1;         // fully transparent pixels count as white
                        }
                        int base = (row * 4 + col) * 4;
                        pixels_srcColor[base] = color & 0xff;
                        pixels_srcColor[base + 1] = color >> 8 & 0xff;
                        pixels_srcColor[base + 2] = color >> 16 & 0xff;
                        pixels_srcColor[base + 3] = color >> 24 & 0xff;
                    }
                }

                // channels from alpha down to blue
                int outColor = 0;
                for (int channel = 3; channel >= 0; channel--) {
                    int sum = 0;
                    for (int row = 0; row < 4; row++) {
                        for (int col = 0; col < 4; col++) {
                            sum += pixels_srcColor[(row * 4 + col) * 4 + channel] * weights[col * 4 + row];
                        }
                    }
                    sum = sum >> 10;
                    if (sum > 255) {
                        sum = 255;
                    }
                    if (sum < 0) {
                        sum = 0;
                    }
                    outColor = (outColor << 8) + sum;
                }

                mOutPixels[y * newWidth + x] = outColor;
            }
        }

        System.out.println("createBicubicResized :: mOutPixels");
        Bitmap bmp = Bitmap.createBitmap(mOutPixels, newWidth, newHeight, Bitmap.Config.ARGB_8888);

        return bmp;
    }


    /**
     * Sharpens the image with a 3x3 kernel; border pixels are copied unchanged.
     *
     * @param bitmap : input image
     * @param mode   : 2 selects the edge kernel, any other value the unsharp kernel
     * @return sharpened image
     */
    public Bitmap createSharpenedImage(Bitmap bitmap, int mode) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        int[] pixels = new int[w * h];
        int[] outpixels = new int[w * h];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        // Top and bottom
        for (int x = 0; x < w; x++) {
            outpixels[x] = pixels[x];
            outpixels[x + (h - 1) * w] = pixels[x + (h - 1) * w];
        }

        // Left and right
        for (int y = 1; y < h - 1; y++) {
            outpixels[y * w] = pixels[y * w];
            outpixels[(y + 1) * w - 1] = pixels[(y + 1) * w - 1];
        }

        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                int bi = x + y * w;
                int nw = pixels[bi - 1 - w];
                int n = pixels[bi - w];
                int ne = pixels[bi + 1 - w];
                int west = pixels[bi - 1];
                int center = pixels[bi];
                int east = pixels[bi + 1];
                int sw = pixels[bi - 1 + w];
                int s = pixels[bi + w];
                int se = pixels[bi + 1 + w];

                if (mode == 2) {
                    // kernel: corners 1, edges -2, center 8, divided by 4
                    int g = (nw >> 8 & 0xff) - (n >> 7 & 0x1fe) + (ne >> 8 & 0xff) - (west >> 7 & 0x1fe)
                            + (center >> 5 & 0x7f8) - (east >> 7 & 0x1fe) + (sw >> 8 & 0xff) - (s >> 7 & 0x1fe)
                            + (se >> 8 & 0xff);
                    int r = (nw >> 16 & 0xff) - (n >> 15 & 0x1fe) + (ne >> 16 & 0xff) - (west >> 15 & 0x1fe)
                            + (center >> 13 & 0x7f8) - (east >> 15 & 0x1fe) + (sw >> 16 & 0xff) - (s >> 15 & 0x1fe)
                            + (se >> 16 & 0xff);
                    int b = (nw & 0xff) - (n & 0xff) * 2 + (ne & 0xff) - (west & 0xff) * 2 + (center & 0xff) * 8
                            - (east & 0xff) * 2 + (sw & 0xff) - (s & 0xff) * 2 + (se & 0xff) >> 2;
                    if (b < 0)
                        b = 0;
                    if (b > 255)
                        b = 255;

                    g = g >> 2;
                    if (g < 0)
                        g = 0;
                    if (g > 255)
                        g = 255;

                    r = r >> 2;
                    if (r < 0)
                        r = 0;
                    if (r > 255)
                        r = 255;

                    outpixels[bi] = b | (g | r << 8) << 8 | center & ~0xffffff;
                } else {
                    // center weighted against the sum of its 8 neighbours
                    int g = (nw >> 8 & 0xff) + (n >> 8 & 0xff) + (ne >> 8 & 0xff) + (west >> 8 & 0xff)
                            - (center >> 5 & 0x7f8) + (east >> 8 & 0xff) + (sw >> 8 & 0xff) + (s >> 8 & 0xff)
                            + (se >> 8 & 0xff);
                    int r = (nw >> 16 & 0xff) + (n >> 16 & 0xff) + (ne >> 16 & 0xff) + (west >> 16 & 0xff)
                            - (center >> 13 & 0x7f8) + (east >> 16 & 0xff) + (sw >> 16 & 0xff) + (s >> 16 & 0xff)
                            + (se >> 16 & 0xff);
                    int b = ((center & 0xff) * 5 - ((nw & 0xff) + (n & 0xff) + (ne & 0xff) + (west & 0xff)
                            - (center & 0xff) * 8 + (east & 0xff) + (sw & 0xff) + (s & 0xff) + (se & 0xff))) / 5;
                    if (b < 0)
                        b = 0;
                    if (b > 255)
                        b = 255;

                    g = ((center >> 8 & 0xff) * 5 - g) / 5;
                    if (g < 0)
                        g = 0;
                    if (g > 255)
                        g = 255;

                    r = ((center >> 16 & 0xff) * 5 - r) / 5;
                    if (r < 0)
                        r = 0;
                    if (r > 255)
                        r = 255;

                    outpixels[bi] = ~0xffffff & center | ((r << 8 | g) << 8 | b);
                }

            }
        }

        bitmap = Bitmap.createBitmap(outpixels, w, h, Bitmap.Config.ARGB_8888);

        return bitmap;
    }


    /**
     * Sets the brightness used before dithering.
     *
     * @param level accepted when greater than -256 and less than 256
     * @return true when the level was accepted
     */
    public boolean SetDitherBrightness(int level) {
        if (level < 256 && level > -256) {
            m_divPorint = level;
        } else
            return false;

        return true;
    }

    /**
     * Set sharpen image enable or disable.
     *
     * @param bEnable
     * @param type
     */
    public void SetSharpenEnable(boolean bEnable, int type) {
        bSharpenEnable = bEnable;
        mSharpenMode = type;
    }

    public ByteArrayOutputStream getDataOutputStreamEx() {
        return mCommandData;
    }

    public ByteArrayOutputStream getDataOutputStream() {
        // one padding byte when the size is not a multiple of 64
        if ((mCommandData.size() & 0x3f) != 0)
            mCommandData.write(0);

        return mCommandData;
    }


    /**
     * Rotate of bitmap data. Support 90, 180, 270 degree only.
     *
     * @param image
     * @param mEnvOritation orientation code 6, 3 or 8; other values return the image unchanged
     * @return
     */
    public Bitmap rotate(Bitmap image, int mEnvOritation) {
        int w = image.getWidth();
        int h = image.getHeight();

        int[] pixels = new int[w * h];
        int[] neworientationpixels = new int[w * h];
        int current;         // destination index of the first source pixel
        int r_w;             // destination step per source column
        int r_h;             // destination step per source row
        int width;           // width of the rotated image
        int height;          // height of the rotated image

        switch (mEnvOritation) {
            case 6:
                current = h - 1;
                r_w = h;
                r_h = -1;
                width = h;
                height = w;
                break;
            case 3:
                current = w * h - 1;
                r_w = -1;
                r_h = -w;
                width = w;
                height = h;
                break;
            case 8:
                current = (w - 1) * h;
                r_w = -h;
                r_h = 1;
                width = h;
                height = w;
                break;
            default:
                return image;
        }
        try {
            image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

            for (int i = 0; i < h; i++) {
                int index = i * r_h + current;
                for (int j = 0; j < w; j++) {
                    neworientationpixels[index] = pixels[i * w + j];
                    index += r_w;
                }
            }

            return Bitmap.createBitmap(neworientationpixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (Exception ex) {
            ex.printStackTrace();
            return image;
        }
    }

    public void SetContrast(int _contrast) {
        if (_contrast < 256 && _contrast > -256)
            m_contrast = _contrast;
        else
            m_contrast = 0;
        Log.d("SetContrast", ":" + m_contrast);
    }


    public Bitmap AdjustContrast (Bitmap image, int nlevel) {
        int factor = 0;
        if (nlevel == 0) return image;

        if (nlevel < -255) return image;
        if (nlevel > 255) return image;
        if (image == null) return null;

        if (image.getWidth() < 0 || image.getWidth() > 10000 || image.getHeight() < 0 || image.getHeight() > 10000)
            return null;

        if (nlevel > 0)                         // increase contrast
            factor = contrast_factor_table[nlevel];
        else
            factor = decontrast_factor_table[-nlevel];

        int[] mapPixels;
        int i, j;
        int width = image.getWidth();
        int height = image.getHeight();

        mapPixels = new int[width * height];
        image.getPixels(mapPixels, 0, image.getWidth(), 0, 0, width, height);

        for (j = 0; j < height; j++) {
            for (i = 0; i < width; i++) {
                int pixel = mapPixels[i + j * width];
                int r;
                int g;
                int b;

                r = (pixel >> 16) & 0xFF;         // red
                r = 128 + (((r - 128) * factor) >> 10);

                if (r < 0)
                    r = 0;
                else if (r > 255)
                    r = 255;

                g = (pixel >> 8) & 0xFF;         // green
                g = 128 + (((g - 128) * factor) >> 10);

                if (g < 0)
                    g = 0;
                else if (g > 255)
                    g = 255;

                b = pixel & 0xFF;         // blue
                b = 128 + (((b - 128) * factor) >> 10);

                if (b < 0)
                    b = 0;
                else if (b > 255)
                    b = 255;

                mapPixels[i + j * width] = ((pixel & 0x00000000ff000000) | (r << 16) | (g << 8) | b);
            }             // for i
        }         // for j

        image = Bitmap.createBitmap(mapPixels, width, height, Bitmap.Config.ARGB_8888);

        Log.d("Sam4sBuilder", "Contrasted(" + nlevel + ")");

        return image;
    }


    public void AdjustContrast (int[] mapPixels, int width, int height, int nlevel) {
        int factor = 0;

        if (nlevel == 0) return;

        if (nlevel < -255) return;
        if (nlevel > 255) return;
        if (mapPixels == null) return;

        if (width < 0 || width > 10000 || height < 0 || height > 10000) return;

        if (nlevel > 0)                         // increase contrast
            factor = contrast_factor_table[nlevel];
        else
            factor = decontrast_factor_table[-nlevel];

        int i, j;

        for (j = 0; j < height; j++) {
            for (i = 0; i < width; i++) {
                int pixel = mapPixels[i + j * width];
                int r;
                int g;
                int b;

                r = (pixel >> 16) & 0xFF;         // red
                r = 128 + (((r - 128) * factor) >> 10);

                if (r < 0)
                    r = 0;
                else if (r > 255)
                    r = 255;

                g = (pixel >> 8) & 0xFF;         // green
                g = 128 + (((g - 128) * factor) >> 10);

                if (g < 0)
                    g = 0;
                else if (g > 255)
                    g = 255;

                b = pixel & 0xFF;         // blue
                b = 128 + (((b - 128) * factor) >> 10);

                if (b < 0)
                    b = 0;
                else if (b > 255)
                    b = 255;

                mapPixels[i + j * width] = ((pixel & 0x00000000ff000000) | (r << 16) | (g << 8) | b);
            }             // for i
        }         // for j
    }
}
