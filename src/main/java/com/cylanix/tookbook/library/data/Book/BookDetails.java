/*
 * Full record of one book: its ids, texts, language, publisher, wishlist flag, and lists of
 * images, contributors, categories and units. Two helpers derive views from those lists. One
 * returns the units that can be loaned, and the other returns the link of the first image of a
 * requested type.
 */
package com.cylanix.tookbook.library.data.Book;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BookDetails {

    int bookId;
    String title;
    String isbn;
    String punchline;

    String description;
    int writtenLangId;

    List<BookImage> bookImages;
    List<BookContributor> contributors;
    List<BookCategory> categories;
    List<BookUnit> bookUnits;

    BookPublisher publisher;

    boolean wishlist;


    /**
     * Builds a new list holding only the units whose isLoanable flag is set, in their original
     * order. bookUnits must be non-null, since its iterator is taken without a check.
     */
    public ArrayList<BookUnit> getAppropriateBookUnits(){
        ArrayList<BookUnit> result = new ArrayList<BookUnit>();
        Iterator<BookUnit> it = bookUnits.iterator();
        while (it.hasNext()) {
            BookUnit unit = it.next();
            if (unit.isLoanable()) {
                result.add(unit);
            }
        }

        return result;
    }

    /**
     * Returns the link of the first image whose type equals the argument, e.g.
     * BookImage.COVER_SMALL. Gives an empty string when the list is null, empty or has no match.
     * Each image it checks needs a non-null type, because equals is called on that type.
     */
    public String getBookCoverUrl(String type) {
        if (bookImages == null || bookImages.isEmpty())
            return "";
        else
            for (int i = 0; i < bookImages.size(); i++) {
                if (bookImages.get(i).getType().equals(type)) {
                    return bookImages.get(i).getLink();
                }
            }
        return "";
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPunchline() {
        return punchline;
    }

    public String getTitle() {
        return title;
    }

    public String getIsbn() {
        return isbn;
    }

    public int getBookId() {
        return bookId;
    }

    public int getWrittenLangId() {
        return writtenLangId;
    }

    public List<BookContributor> getContributors() {
        return contributors;
    }

    public List<BookUnit> getBookUnits() {
        return bookUnits;
    }

    public List<BookImage> getBookImages() {
        return bookImages;
    }

    public List<BookCategory> getCategories() {
        return categories;
    }

    public BookPublisher getPublisher() {
        return publisher;
    }

    public boolean isWishlist() {
        return wishlist;
    }

    public void setWishlist(boolean wishlisted){
        this.wishlist = wishlisted;
    }
}
