/*
 * Function object that calls cleanup on a tag view holder, then returns true.
 */
package jp.co.dorrivex.hobonichiapp.home

internal object ViewHolderCleanup: (HomeRecyclerAdapter.TagViewHolder)->Boolean {
    override fun invoke(tagHolder: HomeRecyclerAdapter.TagViewHolder): Boolean {
        tagHolder.cleanup()
        // The result never depends on the holder.
        return true
    }
}
