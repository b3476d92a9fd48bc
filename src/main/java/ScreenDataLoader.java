//===
//этот класс задаёт параметры пунктов меню
//===
public final class ScreenDataLoader {

    /**
     * Fills the canvas's lookup tables once; nothing here reads them back.
     */
    public ScreenDataLoader(SubwayCanvas game) {
        // Labels are looked up by position; index 2 is an empty string.
        game.labels = new String[]{ "Поиск", "Метро", "", "Объекты", "Помощь", "Выход",
                                        "поиск улиц", "поиск объектов",
                                        "В город", "Линии", "Улицы", "Здания", "Полигоны",
                                        "Объекты", "Метро", "Выйти?", "Да", "Нет",
                                        "Станции", "О программе", "Еще игры",
                                        "Отправьте смс", "на номер ", "с кодом ", "Стоимость СМС", "Покупка игры",
                                        "Купить Игру?", "Не хватает памяти!", "Отправка смс!"};
        // The four button arrays are parallel, one entry per button: entry i gives width, height,
        // x and y, e.g. button 3 is 15 by 15 at (0, 11).
        game.buttonSrcW = new int[]{11, 11, 9, 15, 4, 5, 11, 10, 7, 7, 13, 9, 10};
        game.buttonSrcH = new int[]{11, 11, 9, 15, 7, 5, 9, 9, 4, 4, 7, 5, 9};
        game.buttonSrcX = new int[]{0, 11, 22, 0, 18, 15, 20, 15, 13, 13, 0, 12, 25};
        game.buttonSrcY = new int[]{0, 0, 0, 11, 2, 11, 9, 18, 0, 7, 26, 27, 25};
        // Must equal the length of the button arrays (13 each).
        game.itemCount = 13;
        game.glyphHeight = 7;

        // Each of the four rows rises strictly, so the gap between neighbours is always positive,
        // e.g. 7 between the first two entries of row 0.
        game.charTable = new short[][]{
            {0, 7, 14, 21, 28, 37, 44, 55, 62, 70, 78, 85, 93, 102, 109, 116, 123, 130, 137, 144, 151, 160, 168, 176, 183, 192, 202, 210, 219, 226, 233, 242, 249},
            {0, 7, 14, 20, 25, 32, 39, 48, 54, 61, 68, 74, 81, 90, 97, 104, 111, 118, 125, 132, 139, 148, 155, 163, 170, 177, 185, 192, 200, 206, 213, 222, 228},
            {0, 7, 12, 19, 26, 33, 40, 47, 54, 61, 68, 74, 79, 85, 91, 97, 103, 109, 115, 121, 127, 131, 135, 138, 144, 150, 157, 164, 173, 178, 182, 186, 191, 196, 199, 206, 213, 220, 224, 234, 241, 246},
            {0, 7, 14, 21, 28, 35, 42, 49, 56, 59, 65, 72, 79, 88, 96, 103, 110, 117, 124, 131, 138, 145, 152, 163, 171, 178, 185}
        };
        // One offset pair per button, again 13 entries in step with the arrays above.
        game.buttonOffX = new int[] {2, 2, 6, 0, 4, 4, 2, 5, 0, 0, 1, 1, 3};
        game.buttonOffY = new int[] {4, 4, 5, 0, 2, 4, 4, 5, 4, 4, 5, 8, 5};
        // Five parallel arrays of eleven entries each, indexed by the same panel number.
        game.panelW = new int[]{16, 18, 18, 16, 19, 16, 19, 13, 14, 10, 14};
        game.panelH = new int[]{16, 16, 16, 22, 21, 21, 21, 13, 90, 90, 90};
        game.panelSrcX = new int[]{0, 20, 16, 0, 16, 19, 19, 16, 0, 4, 4};
        game.panelSrcY = new int[]{0, 0, 0, 16, 16, 16, 16, 36, 0, 0, 0};
        game.panelCounts = new int[]{0, 0, 0, 3, 1, 5, 1, 0, 1, 6, 1};
        // Overrides the literal after creation, so panelH[3] is 30, not 22.
        game.panelH[3] = 30;
        // Likewise panelCounts[5] ends as 7, not 5.
        game.panelCounts[5] = 7;

        // Row k holds digit k together with the characters grouped with it, e.g. row 2 is а, б, в,
        // г and then 2; row 0 starts with the digit.
        game.alphabets = new char[][]{
        {'0',' '},
        {'1','.',','},
        {'а','б','в','г','2'},
        {'д','е','ж','з','3'},
        {'и','й','к','л','4'},
        {'м','н','о','п','5'},
        {'р','с','т','у','6'},
        {'ф','х','ц','ч','7'},
        {'ш','щ','ъ','ы','8'},
        {'ь','э','ю','я','9'}};
    }
}
