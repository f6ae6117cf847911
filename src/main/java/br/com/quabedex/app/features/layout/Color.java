/*
 * Defines a fixed palette of named colors, each carrying a CSS hex color string that callers read
 * through getValue. The comment headings group constants by hue only loosely. Some values repeat
 * across constants, so getValue cannot be used to map back to a single constant.
 */
package br.com.quabedex.app.features.layout;

/**
 * Constants are identified by name. Their values are '#' followed by six hex digits, in the form
 * used for CSS colors.
 */
public enum Color {

    //GRAY
    
    BLACK ("#000000"),
    DIMGRAY ("#696969"),
    GRAY ("#808080"),
    /**
     * LIGTH_GRAY and LIGHTGRAY hold the same value, so both render identically and a lookup by
     * value matches either.
     */
    LIGTH_GRAY ("#D3D3D3"),
    LIGTH_GRAY2("#F2F4F4"),
    DARKGRAY ("#A9A9A9"),
    SILVER ("#C0C0C0"),
    LIGHTGRAY ("#D3D3D3"),
    GAINSBORO ("#DCDCDC"),
    GAINSBORO_LIGTH ("#DDD7D7"),
    WHITE ("#FFFFFF"),
    GHOST_WHITE ("#F8F8FF"),
    


        //BLUE
    SLATEBLUE ("#6A5ACD"),
    DARKSLATEBLUE ("#483D8B"),
    MIDNIGHTBLUE ("#191970"),
    NAVY ("#000080"),
    DARKBLUE ("#00008B"),
    MEDIUMBLUE ("#0000CD"),
    BLUE ("#0000FF"),
    CORNFLOWERBLUE ("#6495ED"),
    ROYALBLUE ("#4169E1"),
    DODGERBLUE ("#1E90FF"),
    DEEPSKYBLUE ("#00BFFF"),
    LIGHTSKYBLUE ("#87CEFA"),
    SKYBLUE ("#87CEEB"),
    LIGHTBLUE ("#ADD8E6"),
    STEELBLUE ("#4682B4"),
    LIGHTSTEELBLUE ("#B0C4DE"),
    SLATEGRAY ("#708090"),
    LIGHTSLATEGRAY ("#778899"),


                //CYAN
    AQUACYAN ("#00FFFF"),
    DARKTURQUOISE ("#00CED1"),
    TURQUOISE ("#40E0D0"),
    MEDIUMTURQUOISE ("#48D1CC"),
    LIGHTSEAGREEN ("#20B2AA"),
    DARKCYAN ("#008B8B"),
    /**
     * TEAL repeats DARKCYAN's value, so the two cannot be told apart by their string.
     */
    TEAL ("#008B8B"),
    AQUAMARINE ("#7FFFD4"),
    MEDIUMAQUAMARINE ("#66CDAA"),
    CADETBLUE ("#5F9EA0"),
    DARKSLATEGRAY ("#2F4F4F"),


    //GREEN
    MEDIUMSPRINGGREEN ("#00FA9A"),
    SPRINGGREEN ("#00FF7F"),
    PALEGREEN ("#98FB98"),
    LIGHTGREEN ("#90EE90"),
    DARKSEAGREEN ("#8FBC8F"),
    MEDIUMSEAGREEN ("#3CB371"),
    SEAGREEN ("#2E8B57"),
    DARKGREEN ("#006400"),
    GREEN ("#008000"),
    FORESTGREEN ("#228B22"),
    LIMEGREEN ("#32CD32"),
    LIME ("#00FF00"),
    LAWNGREEN ("#7CFC00"),
    CHARTREUSE ("#7FFF00"),
    GREENYELLOW ("#ADFF2F"),
    YELLOWGREEN ("#9ACD32"),
    OLIVEDRAB ("#6B8E23"),
    DARKOLIVEGREEN ("#556B2F"),
    OLIVE ("#808000"),
    DARKKHAKI ("#BDB76B"),
    GOLDENROD ("#DAA520"),
    DARKGOLDENROD ("#B8860B"),
    SADDLEBROWN ("#8B4513"),
    SIENNA ("#A0522D"),
    ROSYBROWN ("#BC8F8F"),
    PERU ("#CD853F"),
    CHOCOLATE ("#D2691E"),
    SANDYBROWN ("#F4A460"),
    NAVAJOWHITE ("#FFDEAD"),
    WHEAT ("#F5DEB3"),
    BURLYWOOD ("#DEB887"),
    TAN ("#D2B48C"),


    //VIOLET
    MEDIUMSLATEBLUE ("#7B68EE"),
    MEDIUMPURPLE ("#9370DB"),
    BLUEVIOLET ("#8A2BE2"),
    INDIGO ("#4B0082"),
    DARKVIOLET ("#9400D3"),
    DARKORCHID ("#9932CC"),
    MEDIUMORCHID ("#BA55D3"),
    PURPLE ("#800080"),
    DARKMAGENTA ("#8B008B"),
    FUCHSIAMAGENTA ("#FF00FF"),
    VIOLET ("#EE82EE"),
    ORCHID ("#DA70D6"),
    PLUM ("#DDA0DD"),


    //RED
    MEDIUMVIOLETRED ("#C71585"),
    DEEPPINK ("#FF1493"),
    HOTPINK ("#FF69B4"),
    PALEVIOLETRED ("#DB7093"),
    LIGHTPINK ("#FFB6C1"),
    PINK ("#FFC0CB"),
    LIGHTCORAL ("#F08080"),
    INDIANRED ("#CD5C5C"),
    CRIMSON ("#DC143C"),
    MAROON ("#800000"),
    DARKRED ("#8B0000"),
    FIREBRICK ("#B22222"),
    BROWN ("#A52A2A"),
    SALMON ("#FA8072"),
    DARKSALMON ("#E9967A"),
    LIGHTSALMON ("#FFA07A"),
    CORAL ("#FF7F50"),
    TOMATO ("#FF6347"),
    RED ("#FF0000"),
    ORANGERED ("#FF4500"),
    DARKORANGE ("#FF8C00"),
    ORANGE ("#FFA500"),


    //YELLOW
    GOLD ("#FFD700"),
    YELLOW ("#FFFF00"),
    KHAKI ("#F0E68C"),

    ALICEBLUE ("#F0F8FF"),
    /**
     * GHOSTWHITE duplicates GHOST_WHITE. Either constant yields the same color string.
     */
    GHOSTWHITE ("#F8F8FF"),
    SNOW ("#FFFAFA"),
    SEASHELL ("#FFF5EE"),
    FLORALWHITE ("#FFFAF0"),
    WHITESMOKE ("#F5F5F5"),
    BEIGE ("#F5F5DC"),
    OLDLACE ("#FDF5E6"),
    IVORY ("#FFFFF0"),
    LINEN ("#FAF0E6"),
    CORNSILK ("#FFF8DC"),
    ANTIQUEWHITE ("#FAEBD7"),
    BLANCHEDALMOND ("#FFEBCD"),
    BISQUE ("#FFE4C4"),
    LIGHTYELLOW ("#FFFFE0"),
    LEMONCHIFFON ("#FFFACD"),
    LIGHTGOLDENRODYELLOW ("#FAFAD2"),
    PAPAYAWHIP ("#FFEFD5"),
    PEACHPUFF ("#FFDAB9"),
    MOCCASIN ("#FFE4B5"),
    PALEGOLDENROD ("#EEE8AA"),
    MISTYROSE ("#FFE4E1"),
    LAVENDERBLUSH ("#FFF0F5"),
    LAVENDER ("#E6E6FA"),
    THISTLE ("#D8BFD8"),
    AZURE ("#F0FFFF"),
    LIGHTCYAN ("#E0FFFF"),
    POWDERBLUE ("#B0E0E6"),
    /**
     * PALETURQUOISE carries the same value as LIGHTCYAN.
     */
    PALETURQUOISE ("#E0FFFF"),
    HONEYDEW ("#F0FFF0"),
    MINTCREAM ("#F5FFFA");

    

    /**
     * Set once in the constructor and never reassigned anywhere in the enum, so each constant
     * keeps its string for the life of the program.
     */
    private String value;

    /**
     * Enum constructors run once per constant when the class loads, which fixes the value of every
     * constant.
     */
    Color(String value) {
        this.value = value;
    }

    /**
     * Returns the stored hex string unchanged, ready to be placed into a CSS color property.
     */
    public String getValue() {
        return this.value;
    }
}
