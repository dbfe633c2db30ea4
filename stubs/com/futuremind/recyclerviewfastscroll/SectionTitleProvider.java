// Stand-in for futuremind recyclerviewfastscroll, written for this project; not the library itself.
package com.futuremind.recyclerviewfastscroll;

public interface SectionTitleProvider {
    String getSectionTitle(int position);
}
