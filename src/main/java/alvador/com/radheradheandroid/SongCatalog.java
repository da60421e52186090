/*
 * Static catalogue of downloadable songs, kept as parallel arrays indexed first by category and
 * then by song. For category c and song s, songUrls[c][s] is the remote mp3 address,
 * songTitles[c][s] is the name given to the saved file and songResIds[c][s] is a string resource
 * for the same entry. Only category 0 has entries; categories 1 to 5 are empty arrays, so any song
 * index in them is out of range. siteUrl is built once by buildBaseUrl.
 */
package alvador.com.radheradheandroid;

import com.androiplus.radheradhe.jigneshdada.bhajan.R;

/*
    This class is used to hold urls and respective titles.
*/

public class SongCatalog {

    /**
     * Computed when the class is first loaded, because buildBaseUrl runs from this static
     * initializer.
     */
    static String siteUrl = buildBaseUrl();


    /**
     * Moves each lowercase letter of compString back by one in the alphabet and keeps every other
     * character, then prefixes an http scheme and appends ".in". For example, an input of "xb9"
     * would give "wa9". Nothing wraps around, so an "a" would become the backtick character.
     */
    public static String buildBaseUrl(){
        String compString = "boespnbujd";
        String builtString = "";
        for(int i = 0; i < compString.length(); i++){
            char newChar = compString.charAt(i);
            if(newChar>='a'&&newChar<='z')
                newChar--;
            builtString += newChar;
        }
        builtString = "http://"+builtString+".in";
        return builtString;
    }


    /**
     * Each songUrlN is the address for entry N-1 of category 0 in songUrls below. Its position
     * must stay in step with the title and resource id at the same index.
     */
    static String songUrl1 = "https://dl.dropboxusercontent.com/s/a2dlxd3oxb2x3ef/Jignesh%20dada%20%28Radhe%20Radhe%29%20DWARIKA%20NO%20NATH%20%28128%20%20kbps%29.mp3?dl=0";
    static String songUrl2 = "https://dl.dropboxusercontent.com/s/ifos4sprjw5vxyz/Jignesh%20dada%20%28Radhe%20Radhe%29%20TALI%20PADO%20TO%20MARA%20RAM%20NI%20RE%20%28128%20%20kbps%29.mp3?dl=0";
    static String songUrl3 = "https://dl.dropboxusercontent.com/s/0771f1zluuf91ne/Jignesh%20dada%20%28Radhe%20Radhe%29%20HU%20KAI%20GANDO%20NATHI%20RE%20%28192%20%20kbps%29.mp3?dl=0";
    static String songUrl4 = "https://dl.dropboxusercontent.com/s/jdhmbgd2hy0dpbs/%E0%AA%95%E0%AB%8B%E0%AA%A3%20%E0%AA%9C%E0%AA%BE%E0%AA%A3%E0%AB%80%20%E0%AA%B6%E0%AA%95%E0%AB%87%20%E0%AA%95%E0%AA%BE%E0%AA%B3%20%E0%AA%A8%E0%AB%87%20%E0%AA%B0%E0%AB%87%20_%20Jignesh%20Dada%20_%20KON%20JANI%20SHAKE%20KAAL%20NE%20RE%20_%20%23%20Pyramid%20%28128%20%20kbps%29.mp3?dl=0";
    static String songUrl5 = "https://dl.dropboxusercontent.com/s/08aatcabf93m90z/%E0%AA%AE%E0%AB%80%E0%AA%A0%E0%AB%87%20%E0%AA%B0%E0%AA%B8%20%E0%AA%B8%E0%AB%87%20%E0%AA%AD%E0%AA%B0%E0%AB%8D%E0%AA%AF%E0%AB%8B%20%20Jignesh%20Dada%20%20Mithe%20Ras%20Se%20Bharyo%20%20Pyramid.mp3?dl=0";
    static String songUrl6 = "https://dl.dropboxusercontent.com/s/dexorgh01zqd50h/%E0%AA%AE%E0%AB%87%E0%AA%B5%E0%AA%BE%20%E0%AA%AE%E0%AA%B3%E0%AB%87%20%E0%AA%95%E0%AB%87%20%E0%AA%A8%E0%AA%BE%20%E0%AA%AE%E0%AA%B3%E0%AB%87%20%20Jignesh%20Dada%20%20MEVA%20MALE%20KE%20NA%20MALE%20%20%20Pyramid.mp3?dl=0";
    static String songUrl7 = "https://dl.dropboxusercontent.com/s/fx8p4r0uxgq4q24/%E0%AA%AE%E0%AB%81%E0%AA%9C%20%E0%AA%A6%E0%AB%8D%E0%AA%B0%E0%AA%BE%E0%AA%B0%E0%AB%87%20%E0%AA%A5%E0%AB%80%20%E0%AA%93%20%E0%AA%AA%E0%AA%82%E0%AA%96%E0%AB%80%E0%AA%A1%E0%AA%BE%20%20Jignesh%20Dada%20%20Muj%20Dware%20Thi%20O%20Pankhida%20%20Pyramid.mp3?dl=0";
    static String songUrl8 = "https://dl.dropboxusercontent.com/s/iv3ucod406enajj/%E0%AA%AC%E0%AA%BF%E0%AA%B0%E0%AA%BE%E0%AA%9C%E0%AB%8B%20%E0%AA%AC%E0%AA%BE%E0%AA%9C%E0%AB%8B%E0%AA%9F%20%E0%AA%A2%E0%AA%BE%E0%AA%B3%E0%AB%80%20%E0%AA%A8%E0%AB%87%20%20Jignesh%20Dada%20%20Birajo%20Bajoth%20Dhaline%20%20Pyramid.mp3?dl=0";
    static String songUrl9 = "https://dl.dropboxusercontent.com/s/bsuomkpftqwzv3i/%E0%AA%86%E0%AA%82%E0%AA%AC%E0%AB%8B%20%E0%AA%85%E0%AA%96%E0%AA%82%E0%AA%A1%20%E0%AA%AD%E0%AB%81%E0%AA%B5%E0%AA%A8%E0%AA%A5%E0%AB%80%20%20Jignesh%20Dada%20%20Aabo%20Akhand%20Bhuvan%20thi%20%20Pyramid.mp3?dl=0";

    /**
     * A single-element array, so only index 0 can be read.
     */
    static Integer[] genreIcons = {
            R.drawable.genre1
    };

    static int[] placeholderIds = {};

    static Integer[] krishnaIcons = {
            R.drawable.krishna
    };

    static Integer[] extraIcons1 = {

    };
    static Integer[] extraIcons2 = {

    };

    // titles of released categories
    static int[][] songResIds = {
            {
            R.string.song1,R.string.song2,R.string.song3,R.string.song4,R.string.song5,R.string.song6,R.string.song7,R.string.song8,R.string.song9
            },{},{},{},{},{}
    };

    // titles of released categories
    static String[][] songTitles = {
            {
                    "DWARIKA NO NATH", "TALI PADO TO MARA RAM NI RE", "HU KAI GANDO NATHI RE", "KON JANI SHAKE KAL NE  RE", "MITHE RAS SE BHARYO", "MEVA MLE KE NA MLE", "MUJ DVARE THI PANKHIDA", "BIRAJO BAJOT DHALINE NE", "AMBO AKHAND BHUVANTHI "
            },
            {},{},{},{},{}
    };

    // urls of released categories
    static String[][] songUrls = {
            {
                    songUrl1,songUrl2,songUrl3,songUrl4,songUrl5,songUrl6,songUrl7,songUrl8,songUrl9
            },
            {},{},{},{},{}
    };



}
