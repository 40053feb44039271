/*
 * Catalogues the kinds of capture in an identity-document flow: ID card front and back, passport,
 * face photo and OCR text. Each constant supplies its own info string, set name, proportions and
 * selectability through abstract methods, while shared methods map constants to upload file names
 * and side labels. getInfo reads the mutable showFront flag, so a caller sets it with setShowFront
 * before asking for the info text. getValues lists only the constants a user may pick as a
 * document kind.
 */
package com.gallaza.zalneLio.helpers.enums;

import com.zalneLio.R;

import java.util.ArrayList;

public enum DocumentType
{
    /**
     * Front side of an ID card; it belongs to the "ID_CARD" set and is offered by getValues
     * together with PASSPORT.
     */
    ID_CARD_FRONT(R.string.document_type_id_card, R.drawable.ic_gallaza_national_identity)
    {
        @Override
        public int getFront()
        {
            return R.string.document_type_id_card_front_info;
        }

        @Override
        public int getBack()
        {
            return R.string.document_type_id_card_back_info;
        }

        @Override
        public String getDocumentSetName()
        {
            return "ID_CARD";
        }

        @Override
        public double getProportions()
        {
            // Both ID card sides return this same ratio, so front and back are treated alike
            // wherever proportions are used.
            return 1.5789474248886108;
        }

        @Override
        protected boolean isDifferentType()
        {
            return true;
        }

    },

    /**
     * Back info falls through to the front info, so getInfo returns the same text whichever way
     * showFront is set.
     */
    PASSPORT(R.string.document_type_passport, R.drawable.ic_gallaza_passport)
    {

        @Override
        public int getFront()
        {
            return R.string.document_type_passport_info;
        }

        @Override
        public int getBack()
        {
            return getFront();
        }

        @Override
        public String getDocumentSetName()
        {
            return "PASSPORT";
        }

        @Override
        public double getProportions()
        {
            return 1.436781644821167;
        }

        @Override
        protected boolean isDifferentType()
        {
            return true;
        }
    },

    /**
     * Back of an ID card: both info methods return the back text, it has no set name and getValues
     * leaves it out, so it is reached only as the second step after ID_CARD_FRONT.
     */
    ID_CARD_BACK(R.string.document_type_id_card, R.drawable.ic_gallaza_national_identity)
    {
        @Override
        public int getFront()
        {
            return R.string.document_type_id_card_back_info;
        }

        @Override
        public int getBack()
        {
            return R.string.document_type_id_card_back_info;
        }

        @Override
        public String getDocumentSetName()
        {
            return null;
        }

        @Override
        public double getProportions()
        {
            return 1.5789474248886108;
        }

        @Override
        protected boolean isDifferentType()
        {
            return false;
        }

    },

    /**
     * Passes 0 for the name and image resources, so getNameStringId and getImageResId return 0;
     * the info ids are 0 too and proportions are -1.
     */
    FACE_PHOTO(0, 0)
    {
        @Override
        public int getFront()
        {
            return 0;
        }

        @Override
        public int getBack()
        {
            return 0;
        }

        @Override
        public String getDocumentSetName()
        {
            return null;
        }

        @Override
        public double getProportions()
        {
            return -1;
        }

        @Override
        protected boolean isDifferentType()
        {
            return false;
        }
    },

    /**
     * Also built with 0 resources; unlike FACE_PHOTO its proportions are 0, and getFilename and
     * getDocumnetType return empty strings for it through their default branches.
     */
    OCR_TEXT(0, 0)
    {
        @Override
        public int getFront()
        {
            return 0;
        }

        @Override
        public int getBack()
        {
            return 0;
        }

        @Override
        public String getDocumentSetName()
        {
            return null;
        }

        @Override
        public double getProportions()
        {
            return 0;
        }

        @Override
        protected boolean isDifferentType()
        {
            return false;
        }
    };

    public static final String TAG = "DocumentType";

    private int nameStringId;
    private int imageResId;
    /**
     * Stored on the constant itself and so shared by all users of that constant; it starts true
     * and keeps the last value set, even across separate capture flows.
     */
    private boolean showFront = true;

    DocumentType(int name, int image)
    {
        this.nameStringId = name;
        this.imageResId = image;
    }


    /**
     * Returns getFront while showFront is true and getBack once it has been set false; for
     * PASSPORT and ID_CARD_BACK both branches yield the same id.
     */
    public int getInfo()
    {
        if (showFront)
        {
            return getFront();
        }
        else
        {
            return getBack();
        }
    }

    public int getNameStringId()
    {
        return nameStringId;
    }

    public int getImageResId()
    {
        return imageResId;
    }

    public void setShowFront(boolean status)
    {
        this.showFront = status;
    }

    /**
     * Keeps the declaration order of values() and filters by isDifferentType, which yields exactly
     * ID_CARD_FRONT and PASSPORT.
     */
    public static DocumentType[] getValues()
    {
        ArrayList<DocumentType> values = new ArrayList<>();
        for (DocumentType type: values())
        {
            if (type.isDifferentType())
            {
                values.add(type);
            }
        }

        return values.toArray(new DocumentType[values.size()]);
    }

    /**
     * Both ID card front and passport map to "front.jpeg", so a passport capture takes the front
     * slot; OCR_TEXT falls to the default and gets "".
     */
    public String getFilename()
    {
        switch (this)
        {
            case ID_CARD_FRONT:
            case PASSPORT:
                return "front.jpeg";
            case ID_CARD_BACK:
                return "back.jpeg";
            case FACE_PHOTO:
                return "face.jpeg";
            default:
                return "";
        }
    }

    /**
     * Gives the side label for a constant using the same grouping as getFilename: "FRONT", "BACK"
     * or "FACE", and "" for OCR_TEXT.
     */
    public String getDocumnetType()
    {
        switch (this)
        {
            case ID_CARD_FRONT:
            case PASSPORT:
                return "FRONT";
            case ID_CARD_BACK:
                return "BACK";
            case FACE_PHOTO:
                return "FACE";
            default:
                return "";
        }
    }

    public abstract int getFront();
    public abstract int getBack();
    public abstract String getDocumentSetName();
    public abstract double getProportions();
    protected abstract boolean isDifferentType();


    /**
     * Turns text into a list of integers, one per kept character: digits become 0 to 9 and
     * uppercase letters become 10 to 35.
     */
    private static ArrayList<Integer> getIntegersFromString(String text)
    {
        // Each '<' is changed to '0' and newlines are removed first, so "A<7" yields [10, 0, 7].
        text = text.replaceAll("<", "0").replaceAll("\n", "");

        ArrayList<Integer> result = new ArrayList<Integer>();

        int code;

        for (char character : text.toCharArray())
        {
            code = (int) character;


            // Any character outside A to Z and 0 to 9, such as lowercase letters or spaces, adds
            // nothing, so the list can be shorter than the input.
            if ((code >= 65) && (code <= 90))
            {
                //sub 65 and add 10
                result.add(code - 'A' + 10);
            }
            else if ((code >= 48) && (code <= 57))
            {
                // subtract 48
                result.add(code - '0');
            }
        }


        return result;
    }

}
