/*
 * Holds named int constants with no behaviour, each name spelling its own value. Interface fields
 * are implicitly public static final, and these are compile-time constants, so the compiler copies
 * their values into any class that reads them. A changed value here therefore reaches callers only
 * after they are recompiled too.
 */
package com.pritezo.wearkit.shenju.ability.data;

@SuppressWarnings("unused")
public interface DataCodes {
    /**
     * CODE_1 through CODE_135 step by one with no gaps; the next constant is CODE_205, so values
     * 136 to 204 have no name here.
     */
    int CODE_1 = 1;
    int CODE_2 = 2;
    int CODE_3 = 3;
    int CODE_4 = 4;
    int CODE_5 = 5;
    int CODE_6 = 6;
    int CODE_7 = 7;
    int CODE_8 = 8;
    int CODE_9 = 9;
    int CODE_10 = 10;
    int CODE_11 = 11;
    int CODE_12 = 12;
    int CODE_13 = 13;
    int CODE_14 = 14;
    int CODE_15 = 15;
    int CODE_16 = 16;
    int CODE_17 = 17;
    int CODE_18 = 18;
    int CODE_19 = 19;
    int CODE_20 = 20;
    int CODE_21 = 21;
    int CODE_22 = 22;
    int CODE_23 = 23;
    int CODE_24 = 24;
    int CODE_25 = 25;
    int CODE_26 = 26;
    int CODE_27 = 27;
    int CODE_28 = 28;
    int CODE_29 = 29;
    int CODE_30 = 30;
    int CODE_31 = 31;
    int CODE_32 = 32;
    int CODE_33 = 33;
    int CODE_34 = 34;
    int CODE_35 = 35;
    int CODE_36 = 36;
    int CODE_37 = 37;
    int CODE_38 = 38;
    int CODE_39 = 39;
    int CODE_40 = 40;
    int CODE_41 = 41;
    int CODE_42 = 42;
    int CODE_43 = 43;
    int CODE_44 = 44;
    int CODE_45 = 45;
    int CODE_46 = 46;
    int CODE_47 = 47;
    int CODE_48 = 48;
    int CODE_49 = 49;
    int CODE_50 = 50;
    int CODE_51 = 51;
    int CODE_52 = 52;
    int CODE_53 = 53;
    int CODE_54 = 54;
    int CODE_55 = 55;
    int CODE_56 = 56;
    int CODE_57 = 57;
    int CODE_58 = 58;
    int CODE_59 = 59;
    int CODE_60 = 60;
    int CODE_61 = 61;
    int CODE_62 = 62;
    int CODE_63 = 63;
    int CODE_64 = 64;
    int CODE_65 = 65;
    int CODE_66 = 66;
    int CODE_67 = 67;
    int CODE_68 = 68;
    int CODE_69 = 69;
    int CODE_70 = 70;
    int CODE_71 = 71;
    int CODE_72 = 72;
    int CODE_73 = 73;
    int CODE_74 = 74;
    int CODE_75 = 75;
    int CODE_76 = 76;
    int CODE_77 = 77;
    int CODE_78 = 78;
    int CODE_79 = 79;
    int CODE_80 = 80;
    int CODE_81 = 81;
    int CODE_82 = 82;
    int CODE_83 = 83;
    int CODE_84 = 84;
    int CODE_85 = 85;
    int CODE_86 = 86;
    int CODE_87 = 87;
    int CODE_88 = 88;
    int CODE_89 = 89;
    int CODE_90 = 90;
    int CODE_91 = 91;
    int CODE_92 = 92;
    int CODE_93 = 93;
    int CODE_94 = 94;
    int CODE_95 = 95;
    int CODE_96 = 96;
    int CODE_97 = 97;
    int CODE_98 = 98;
    int CODE_99 = 99;
    int CODE_100 = 100;
    int CODE_101 = 101;
    int CODE_102 = 102;
    int CODE_103 = 103;
    int CODE_104 = 104;
    int CODE_105 = 105;
    int CODE_106 = 106;
    int CODE_107 = 107;
    int CODE_108 = 108;
    int CODE_109 = 109;
    int CODE_110 = 110;
    int CODE_111 = 111;
    int CODE_112 = 112;
    int CODE_113 = 113;
    int CODE_114 = 114;
    int CODE_115 = 115;
    int CODE_116 = 116;
    int CODE_117 = 117;
    int CODE_118 = 118;
    int CODE_119 = 119;
    int CODE_120 = 120;
    int CODE_121 = 121;
    int CODE_122 = 122;
    int CODE_123 = 123;
    int CODE_124 = 124;
    int CODE_125 = 125;
    int CODE_126 = 126;
    int CODE_127 = 127;
    int CODE_128 = 128;
    int CODE_129 = 129;
    int CODE_130 = 130;
    int CODE_131 = 131;
    int CODE_132 = 132;
    int CODE_133 = 133;
    int CODE_134 = 134;
    int CODE_135 = 135;
    /**
     * CODE_205 stands alone; CODE_400 through CODE_426 form a second unbroken run.
     */
    int CODE_205 = 205;
    int CODE_400 = 400;
    int CODE_401 = 401;
    int CODE_402 = 402;
    int CODE_403 = 403;
    int CODE_404 = 404;
    int CODE_405 = 405;
    int CODE_406 = 406;
    int CODE_407 = 407;
    int CODE_408 = 408;
    int CODE_409 = 409;
    int CODE_410 = 410;
    int CODE_411 = 411;
    int CODE_412 = 412;
    int CODE_413 = 413;
    int CODE_414 = 414;
    int CODE_415 = 415;
    int CODE_416 = 416;
    int CODE_417 = 417;
    int CODE_418 = 418;
    int CODE_419 = 419;
    int CODE_420 = 420;
    int CODE_421 = 421;
    int CODE_422 = 422;
    int CODE_423 = 423;
    int CODE_424 = 424;
    int CODE_425 = 425;
    int CODE_426 = 426;
    /**
     * VALUE_ constants share the int type with the CODE_ ones, and VALUE_1 to VALUE_12 equal
     * CODE_1 to CODE_12. A value alone cannot tell which of the two names it came from, and one
     * switch cannot use both names of a pair as separate case labels.
     */
    int VALUE_MINUS_1 = -1;
    /**
     * VALUE_MINUS_99 and VALUE_MINUS_1 are the only negative constants here; every CODE_ constant
     * is positive.
     */
    int VALUE_MINUS_99 = -99;
    /**
     * VALUE_0 is the only zero; no CODE_ constant is zero, so an int left at its default 0 matches
     * VALUE_0 and nothing else here.
     */
    int VALUE_0 = 0;
    int VALUE_1 = 1;
    int VALUE_2 = 2;
    int VALUE_3 = 3;
    int VALUE_4 = 4;
    int VALUE_5 = 5;
    int VALUE_6 = 6;
    int VALUE_7 = 7;
    int VALUE_8 = 8;
    int VALUE_9 = 9;
    int VALUE_10 = 10;
    int VALUE_11 = 11;
    /**
     * VALUE_12 is the largest VALUE_ constant; the VALUE_ entries cover -99, -1 and 0 through 12.
     */
    int VALUE_12 = 12;
}
