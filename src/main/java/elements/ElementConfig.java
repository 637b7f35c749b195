package elements;

public final class ElementConfig {

    public int tier = 1;

    public int width = 0;
    public int maxWidth = 0;
    public int height = 0;
    public int depth = 0;
    public int step = 0;
    public int count = 0;

    public ElementConfig(int code) {
        configure(code);
    }

    // Unknown codes leave the defaults untouched
    private void configure(int code) {
        switch (code) {
            case 100:
                tier = 10; width = 200; maxWidth = width; height = 41; depth = 26; step = 0; count = 0; break;
            case 101:
                tier = 10; width = 400; maxWidth = width; height = 151; depth = 81; step = 0; count = 0; break;
            case 102:
                tier = 10; width = 600; maxWidth = width; height = 171; depth = 111; step = 0; count = 0; break;
            case 103:
                tier = 10; width = 800; maxWidth = width; height = 191; depth = 116; step = 0; count = 0; break;
            case 104:
                tier = 10; width = 1000; maxWidth = width; height = 211; depth = 151; step = 0; count = 0; break;
            case 105:
                tier = 1; width = 40; maxWidth = width; height = 6; depth = 6; step = 2; count = 6; break;
            case 106:
                tier = 3; width = 60; maxWidth = width; height = 31; depth = 21; step = 2; count = 9; break;
            case 107:
                tier = 3; width = 70; maxWidth = width; height = 46; depth = 31; step = 2; count = 11; break;
            case 108:
                tier = 6; width = 150; maxWidth = width; height = 111; depth = 51; step = 4; count = 16; break;
            case 109:
                tier = 6; width = 170; maxWidth = width; height = 121; depth = 51; step = 4; count = 21; break;
            case 110:
                tier = 8; width = 300; maxWidth = width; height = 201; depth = 81; step = 6; count = 26; break;
            case 111:
                tier = 8; width = 350; maxWidth = width; height = 221; depth = 81; step = 6; count = 32; break;
            case 112:
                tier = 1; width = 50; maxWidth = width; height = 25; depth = 5; step = 0; count = 0; break;

            default:
                break;
        }
    }
}
