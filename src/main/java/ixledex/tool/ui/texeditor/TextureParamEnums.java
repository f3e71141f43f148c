/*
 * Groups five enums that give names to integer codes for texture format, target, wrap mode, and
 * minification and magnification filters. Each constant stores its code and getGLEnum returns it.
 * The static get does the reverse lookup by scanning values() in declaration order and returns
 * null for an unknown code. Within each enum no two constants share a code, so any lookup result
 * is unique.
 */
package ixledex.tool.ui.texeditor;

class TextureParamEnums {

    public enum FormatEnum {

        // Luminance and alpha formats
        Alpha4(32827),
        Alpha8(32828),
        Alpha(6406),
        Luminance4(32831),
        Luminance8(32832),
        Luminance(6409),
        LuminanceAlpha4(32835),
        LuminanceAlpha8(32837),
        LuminanceAlpha(6410),
        // RGB formats
        Rgb4(32847),
        Rgb8(32849),
        Rgb(6407),
        Rgba4(32854),
        Rgba8(32856),
        Rgba(6408),
        // Floating-point formats
        Alpha16F(34844),
        LuminanceAlpha16F(34847),
        Rgb16F(34843),
        Rgbs16F(34842),
        Alpha32F(34838),
        LuminanceAlpha32F(34841),
        Rgb32F(34837),
        Rgbs32F(34836),
        // Compressed formats
        Latc1(35952),
        Rgtc1(36283),
        Ati2(34871),
        Latc2(35954),
        Rgtc2(36285),
        // S3 formats
        Dxt1(33776),
        Dxt3(33778),
        Dxt5(33779);
        /**
         * The integer code this constant stands for; get matches against it.
         */
        private final int gLEnum;

        private FormatEnum(int gLEnum) {
            this.gLEnum = gLEnum;
        }

        /**
         * Package-private, unlike the getters of the other four enums, so only this package can
         * read a format's code.
         */
        int getGLEnum() {return gLEnum; }
        
        /**
         * Linear scan over the 31 constants; callers must handle null for codes that are not
         * listed.
         */
        public static FormatEnum get(int gLEnum) {
           for (FormatEnum fe : values()) {
                if (fe.getGLEnum() == gLEnum) {
                    return fe;
                }
            }
            return null;
        }
    }

    public enum TargetEnum {

        Texture2D(3553),
        TextureCubeMap(34067);
        private final int gLEnum;

        private TargetEnum(int gLEnum) {
            this.gLEnum = gLEnum;
        }

        public int getGLEnum() {
            return gLEnum;
        }
        
        /**
         * Returns null unless the code is one of the two listed.
         */
        public static TargetEnum get(int gLEnum) {
           for (TargetEnum te : values()) {
                if (te.getGLEnum() == gLEnum) {
                    return te;
                }
            }
            return null;
        }
    }

    public enum WrapEnum {

        Repeat(10497),
        Clamp(10496),
        ClampToEdge(33071),
        ClampToBorder(33069);
        private final int gLEnum;

        private WrapEnum(int gLEnum) {
            this.gLEnum = gLEnum;
        }

        public int getGLEnum() {
            return gLEnum;
        }
        
        /**
         * Returns null for any code outside the four listed.
         */
        public static WrapEnum get(int gLEnum) {
           for (WrapEnum we : values()) {
                if (we.getGLEnum() == gLEnum) {
                    return we;
                }
            }
            return null;
        }
    }

    public enum MinFilterEnum {
        

        /**
         * Nearest and Linear use the same codes as in MagFilterEnum, so a given code maps to the
         * same name in either filter enum.
         */
        Nearest(9728),
        Linear(9729),
        NearestMipmapNearest(9984),
        NearestMipmapLinear(9986),
        LinearMipmapNearest(9985),
        LinearMipmapLinear(9987);
        private final int gLEnum;

        private MinFilterEnum(int gLEnum){
            this.gLEnum = gLEnum;
        }

        public int getGLEnum() {
            return gLEnum;
        }

        /**
         * The declaration order differs from code order, but the scan compares codes exactly, so
         * order does not affect the result.
         */
        public static MinFilterEnum get(int gLEnum) {
           for (MinFilterEnum mfe : values()) {
                if (mfe.getGLEnum() == gLEnum) {
                    return mfe;
                }
            }
            return null;
        }
    }

    public enum MagFilterEnum {

        Nearest(9728),
        Linear(9729);
        private final int gLEnum;

        private MagFilterEnum(int gLEnum) {
            this.gLEnum = gLEnum;
        }

        public int getGLEnum() {
            return gLEnum;
        }
        
        /**
         * Accepts only two codes; any mipmap filter code accepted by MinFilterEnum returns null
         * here.
         */
        public static MagFilterEnum get(int gLEnum) {
           for (MagFilterEnum mfe : values()) {
                if (mfe.getGLEnum() == gLEnum) {
                    return mfe;
                }
            }
            return null;
        }
    }
}
