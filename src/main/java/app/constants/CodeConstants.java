/*
 * Collects fixed numeric and text values as public static final fields, with no methods and no
 * mutable state, so other classes read them statically. Every field is initialized by a constant
 * expression, so the Java compiler copies each value into every class that refers to it. A change
 * made here therefore takes effect elsewhere only after those classes are recompiled. Many
 * different names hold equal values, such as three ints equal to 16 and several bytes equal to
 * 0x31. Editing one such field never changes another that happens to share its value.
 */
package app.constants;

public final class CodeConstants {

    /**
     * Holds the same value as INT_VALUE_16_B and INT_VALUE_16_C, yet each is a separate constant.
     */
    public static final int INT_VALUE_16 = 16;
    /**
     * Every BYTE_CONST value lies between 0x00 and 0x48, so the byte cast never wraps to a
     * negative number. Each field therefore compares equal to its hex literal once widened to int,
     * for example BYTE_CONST_01 == 0x03.
     */
    public static final byte BYTE_CONST_01 = (byte) 0x03;
    public static final byte BYTE_CONST_02 = (byte) 0x33;

    public static final int SIZE_5200 = 5200;

    public static final int INT_VALUE_32 = 32;
    public static final byte BYTE_CONST_03 = (byte) 0x05;
    public static final byte BYTE_CONST_04 = (byte) 0x31;

    public static final int SIZE_2048 = 2048;

    /**
     * In every SHORT_VALUE name the suffix equals the value in decimal, for example 0x000a is
     * SHORT_VALUE_10 and 0x0010 is SHORT_VALUE_16.
     */
    public static final short SHORT_VALUE_01 = (short) 0x0001;
    public static final byte BYTE_CONST_05 = (byte) 0x06;
    public static final byte BYTE_CONST_06 = (byte) 0x32;

    /**
     * Evaluates to 60 * 60 * 1000 = 3,600,000 milliseconds in int arithmetic at compile time, far
     * below Integer.MAX_VALUE (2,147,483,647), so it cannot overflow.
     */
    public static final int TIMEOUT_ONE_HOUR_MS = 60 * 60 * 1000;
    public static final short SHORT_VALUE_02 = (short) 0x0002;
    public static final byte BYTE_CONST_07 = (byte) 0x07;
    public static final byte BYTE_CONST_08 = (byte) 0x33;

    /**
     * Evaluates to 5 * 60 * 1000 = 300,000 milliseconds.
     */
    public static final int TIMEOUT_FIVE_MINUTES_MS = 5 * 60 * 1000;
    public static final short SHORT_VALUE_03 = (short) 0x0003;
    public static final byte BYTE_CONST_09 = (byte) 0x30;
    public static final byte BYTE_CONST_10 = (byte) 0x34;

    /**
     * Evaluates to 10 * 1000 = 10,000 milliseconds.
     */
    public static final int TIMEOUT_TEN_SECONDS_MS = 10 * 1000;
    public static final short SHORT_VALUE_04 = (short) 0x0004;
    public static final byte BYTE_CONST_11 = (byte) 0x31;
    public static final byte BYTE_CONST_12 = (byte) 0x31;
    public static final short SHORT_VALUE_05 = (short) 0x0005;
    public static final byte BYTE_CONST_13 = (byte) 0x32;
    public static final byte BYTE_CONST_14 = (byte) 0x32;
    public static final short SHORT_VALUE_06 = (short) 0x0006;
    public static final byte BYTE_CONST_15 = (byte) 0x33;
    public static final byte BYTE_CONST_16 = (byte) 0x35;
    public static final short SHORT_VALUE_07 = (short) 0x0007;
    public static final byte BYTE_CONST_17 = (byte) 0x34;
    public static final byte BYTE_CONST_18 = (byte) 0x36;
    public static final short SHORT_VALUE_08 = (short) 0x0008;
    public static final byte BYTE_CONST_19 = (byte) 0x35;
    public static final byte BYTE_CONST_20 = (byte) 0x37;
    public static final short SHORT_VALUE_09 = (short) 0x0009;
    public static final byte BYTE_CONST_21 = (byte) 0x36;
    public static final byte BYTE_CONST_22 = (byte) 0x35;
    public static final short SHORT_VALUE_10 = (short) 0x000a;
    public static final byte BYTE_CONST_23 = (byte) 0x37;
    public static final byte BYTE_CONST_24 = (byte) 0x31;
    public static final short SHORT_VALUE_11 = (short) 0x000b;
    public static final byte BYTE_CONST_25 = (byte) 0x38;
    public static final byte BYTE_CONST_26 = (byte) 0x31;
    public static final short SHORT_VALUE_12 = (short) 0x000c;
    public static final byte BYTE_CONST_27 = (byte) 0x39;
    public static final byte BYTE_CONST_28 = (byte) 0x32;
    public static final short SHORT_VALUE_13 = (short) 0x000d;
    public static final byte BYTE_CONST_29 = (byte) 0x41;
    public static final byte BYTE_CONST_30 = (byte) 0x32;
    public static final short SHORT_VALUE_14 = (short) 0x000e;
    public static final byte BYTE_CONST_31 = (byte) 0x42;
    public static final byte BYTE_CONST_32 = (byte) 0x31;
    public static final short SHORT_VALUE_15 = (short) 0x000f;
    public static final byte BYTE_CONST_33 = (byte) 0x43;
    public static final byte BYTE_CONST_34 = (byte) 0x32;
    public static final short SHORT_VALUE_16 = (short) 0x0010;
    public static final byte BYTE_CONST_35 = (byte) 0x44;
    public static final byte BYTE_CONST_36 = (byte) 0x34;
    public static final short SHORT_VALUE_17 = (short) 0x0011;
    public static final byte BYTE_CONST_37 = (byte) 0x45;
    public static final byte BYTE_CONST_38 = (byte) 0x31;
    public static final short SHORT_VALUE_18 = (short) 0x0012;
    public static final byte BYTE_CONST_39 = (byte) 0x46;
    public static final byte BYTE_CONST_40 = (byte) 0x35;
    public static final short SHORT_VALUE_19 = (short) 0x0013;
    public static final byte BYTE_CONST_41 = (byte) 0x47;
    public static final byte BYTE_CONST_42 = (byte) 0x36;
    public static final short SHORT_VALUE_20 = (short) 0x0014;
    public static final byte BYTE_CONST_43 = (byte) 0x48;
    public static final byte BYTE_CONST_44 = (byte) 0x37;
    public static final short SHORT_VALUE_21 = (short) 0x0015;
    public static final byte BYTE_CONST_45 = (byte) 0x30;
    public static final byte BYTE_CONST_46 = (byte) 0x36;
    /**
     * No SHORT_VALUE_22 is declared, but the suffix still matches the value: 0x0017 is 23.
     */
    public static final short SHORT_VALUE_23 = (short) 0x0017;
    public static final byte BYTE_CONST_47 = (byte) 0x31;
    public static final byte BYTE_CONST_48 = (byte) 0x31;
    public static final short SHORT_VALUE_24 = (short) 0x0018;
    public static final byte BYTE_CONST_49 = (byte) 0x32;
    public static final byte BYTE_CONST_50 = (byte) 0x32;
    public static final short SHORT_VALUE_25 = (short) 0x0019;
    public static final byte BYTE_CONST_51 = (byte) 0x31;
    public static final byte BYTE_CONST_52 = (byte) 0x33;
    /**
     * Joining the two literals is still a compile-time constant string of 26 + 26 + 10 = 62
     * characters. Each index from 0 to 61 therefore yields exactly one character: 0 gives 'A', 25
     * gives 'Z', 26 gives 'a', 52 gives '0' and 61 gives '9'. Reordering the characters changes
     * which character each index yields.
     */
    public static final String BASE62_ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz" + "0123456789";
    public static final short SHORT_VALUE_26 = (short) 0x001a;
    public static final byte BYTE_CONST_53 = (byte) 0x32;
    public static final byte BYTE_CONST_54 = (byte) 0x34;
    /**
     * 无符号短整型最大值
     */
    public static final int UNSIGNED_SHORT_MAX = 0xFFFF;
    public static final short SHORT_VALUE_27 = (short) 0x001b;
    public static final byte BYTE_CONST_55 = (byte) 0x31;
    public static final byte BYTE_CONST_56 = (byte) 0x35;
    /**
     * In every BYTE_VALUE name the suffix equals the decimal value, and the MINUS names hold the
     * negative of their suffix.
     */
    public static final byte BYTE_VALUE_10 = (byte) 10;
    public static final short SHORT_VALUE_28 = (short) 0x001c;
    public static final byte BYTE_CONST_57 = (byte) 0x32;
    public static final byte BYTE_CONST_58 = (byte) 0x36;
    public static final byte BYTE_VALUE_11 = (byte) 11;
    public static final short SHORT_VALUE_29 = (short) 0x001d;
    public static final byte BYTE_CONST_59 = (byte) 0x33;
    public static final byte BYTE_CONST_60 = (byte) 0x37;
    public static final byte BYTE_VALUE_12 = (byte) 12;
    public static final short SHORT_VALUE_30 = (short) 0x001e;
    public static final byte BYTE_CONST_61 = (byte) 0x34;
    public static final byte BYTE_CONST_62 = (byte) 0x32;
    public static final byte BYTE_VALUE_13 = (byte) 13;
    /**
     * No SHORT_VALUE_31 is declared, but the suffix still matches the value: 0x0020 is 32.
     */
    public static final short SHORT_VALUE_32 = (short) 0x0020;
    public static final byte BYTE_CONST_63 = (byte) 0x31;
    public static final byte BYTE_CONST_64 = (byte) 0x31;
    public static final byte BYTE_VALUE_14 = (byte) 14;
    public static final short SHORT_VALUE_33 = (short) 0x0021;
    public static final byte BYTE_CONST_65 = (byte) 0x32;
    public static final byte BYTE_CONST_66 = (byte) 0x38;
    /**
     * As a signed byte -1 has the bits 0xFF, so (BYTE_VALUE_MINUS_1 & 0xFF) gives 255.
     */
    public static final byte BYTE_VALUE_MINUS_1 = (byte) -1;
    public static final short SHORT_VALUE_34 = (short) 0x0022;
    public static final byte BYTE_CONST_67 = (byte) 0x35;
    public static final byte BYTE_CONST_68 = (byte) 0x39;
    public static final byte BYTE_VALUE_43 = (byte) 43;
    public static final short SHORT_VALUE_35 = (short) 0x0023;
    public static final byte BYTE_CONST_69 = (byte) 0x36;
    public static final byte BYTE_CONST_70 = (byte) 0x41;
    /**
     * Has the bits 0xEF, so masking with 0xFF gives 239.
     */
    public static final byte BYTE_VALUE_MINUS_17 = (byte) -17;
    public static final short SHORT_VALUE_36 = (short) 0x0024;
    public static final byte BYTE_CONST_71 = (byte) 0x37;
    public static final byte BYTE_CONST_72 = (byte) 0x42;
    /**
     * Has the bits 0xDF, so masking with 0xFF gives 223.
     */
    public static final byte BYTE_VALUE_MINUS_33 = (byte) -33;
    public static final short SHORT_VALUE_37 = (short) 0x0025;
    public static final byte BYTE_CONST_73 = (byte) 0x38;
    public static final byte BYTE_CONST_74 = (byte) 0x43;
    public static final byte BYTE_VALUE_26 = (byte) 26;
    public static final short SHORT_VALUE_38 = (short) 0x0026;
    public static final byte BYTE_CONST_75 = (byte) 0x39;
    public static final byte BYTE_CONST_76 = (byte) 0x44;
    public static final byte BYTE_VALUE_29 = (byte) 29;
    public static final short SHORT_VALUE_39 = (short) 0x0027;
    public static final byte BYTE_CONST_77 = (byte) 0x41;
    public static final byte BYTE_CONST_78 = (byte) 0x37;
    public static final byte BYTE_VALUE_30 = (byte) 30;
    public static final short SHORT_VALUE_40 = (short) 0x0028;
    public static final byte BYTE_CONST_79 = (byte) 0x42;
    public static final byte BYTE_CONST_80 = (byte) 0x39;
    public static final byte BYTE_VALUE_31 = (byte) 31;
    public static final short SHORT_VALUE_41 = (short) 0x0029;
    public static final byte BYTE_CONST_81 = (byte) 0x33;
    public static final byte BYTE_CONST_82 = (byte) 0x39;
    public static final byte BYTE_VALUE_74 = (byte) 74;
    public static final short SHORT_VALUE_42 = (short) 0x002a;
    public static final byte BYTE_CONST_83 = (byte) 0x31;
    public static final byte BYTE_CONST_84 = (byte) 0x41;
    public static final byte BYTE_VALUE_48 = (byte) 48;
    public static final short SHORT_VALUE_43 = (short) 0x002b;
    public static final byte BYTE_CONST_85 = (byte) 0x32;
    public static final byte BYTE_CONST_86 = (byte) 0x31;
    /**
     * 短整型最大值
     */
    public static final short SHORT_MAX_VALUE = Short.MAX_VALUE;
    public static final short SHORT_VALUE_44 = (short) 0x002c;
    public static final byte BYTE_CONST_87 = (byte) 0x33;
    public static final byte BYTE_CONST_88 = (byte) 0x30;
    /**
     * The value would also fit in an int. The cast makes the constant a long, so any arithmetic
     * that uses it is carried out in 64 bits.
     */
    public static final long LONG_VALUE_130000 = (long) 130000;
    public static final short SHORT_VALUE_45 = (short) 0x002d;
    public static final byte BYTE_CONST_89 = (byte) 0x34;
    public static final byte BYTE_CONST_90 = (byte) 0x32;
    /**
     * Has the same value as INT_VALUE_16 and INT_VALUE_16_C, so changing any one of the three
     * leaves the other two at 16.
     */
    public static final int INT_VALUE_16_B = 16;
    public static final short SHORT_VALUE_46 = (short) 0x002e;
    public static final byte BYTE_CONST_91 = (byte) 0x34;
    public static final byte BYTE_CONST_92 = (byte) 0x42;
    public static final int INT_VALUE_16_C = 16;
    public static final short SHORT_VALUE_47 = (short) 0x002f;
    public static final byte BYTE_CONST_93 = (byte) 0x31;
    public static final byte BYTE_CONST_94 = (byte) 0x31;
    public static final int INT_VALUE_15 = 15;
    public static final short SHORT_VALUE_48 = (short) 0x0030;
    public static final byte BYTE_CONST_95 = (byte) 0x31;
    public static final byte BYTE_CONST_96 = (byte) 0x32;
    /**
     * Has the same value as INT_VALUE_15 but is typed long. An expression that mixes the two
     * widens the int to long.
     */
    public static final long LONG_VALUE_15 = (long) 15;
    /**
     * BYTE_CONST_97 and BYTE_CONST_108 are the only zero-valued byte constants.
     */
    public static final byte BYTE_CONST_97 = (byte) 0x00;
    public static final byte BYTE_CONST_98 = (byte) 0x32;
    public static final byte BYTE_CONST_99 = (byte) 0x33;
    public static final int INT_VALUE_7 = 7;
    public static final byte BYTE_CONST_100 = (byte) 0x04;
    public static final byte BYTE_CONST_101 = (byte) 0x31;
    public static final byte BYTE_CONST_102 = (byte) 0x34;
    public static final int INT_VALUE_60 = 60;
    public static final byte BYTE_CONST_103 = (byte) 0x01;
    public static final byte BYTE_CONST_104 = (byte) 0x32;
    public static final byte BYTE_CONST_105 = (byte) 0x43;
    public static final int INT_VALUE_65 = 65;
    public static final byte BYTE_CONST_106 = (byte) 0x02;
    public static final byte BYTE_CONST_107 = (byte) 0x33;
    /**
     * Equal to BYTE_CONST_97, both being zero.
     */
    public static final byte BYTE_CONST_108 = (byte) 0x00;
}
