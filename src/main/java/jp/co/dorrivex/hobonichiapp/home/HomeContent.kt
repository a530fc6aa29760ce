/*
 * Describes the home screen content as nested value classes: each top-level section is a nullable
 * field, so any section may be absent. Link is the shared base holding an icon and a target, which
 * Content, Regular and Koneta extend. Headline extends Content with a caption. Day groups a dated
 * title with optional Content entries.
 */
package jp.co.dorrivex.hobonichiapp.home

class HomeContent(val badges: Array<HomeContent.Badge>?,
                  val tags: Array<HomeContent.Tag>?,
                  val links: Array<HomeContent.Link>?,
                  val banner: HomeContent.Banner?,
                  val eventBanner: Array<HomeContent.Banner>?,
                  val darling: HomeContent.Darling?,
                  val headlines: Array<HomeContent.Headline>?,
                  val stores: Array<HomeContent.Link>?,
                  val lives: Array<HomeContent.Live>?,
                  val regulars: Array<HomeContent.Regular>?,
                  val konetas: Array<HomeContent.Koneta>?,
                  val days: Array<HomeContent.Day>?) {
    /**
     * Colors are kept as strings, so parsing them is left to the code that draws the badge.
     */
    class Badge(val name: String,
                val fillColor: String,
                val textColor: String)

    class Tag(val name: String,
              val icon: String,
              val bannerIcon: String?,
              val bannerLink: String?,
              val bannerText: String?)

    open class Link(val icon: String,
                    val link: String)

    class Banner(val image: String,
                 val link: String)
    class Darling(val text: String, val caption: String)

    /**
     * badges and tags hold names as strings rather than Badge or Tag objects, so they can be
     * matched by name against the top-level badges and tags arrays.
     */
    open class Content(val title: String,
                  icon: String,
                  val text: String,
                  link: String,
                  val badges: Array<String>,
                  val tags: Array<String>): Link(icon, link)

    class Headline(title: String,
                   icon: String,
                   text: String,
                   link: String,
                   badges: Array<String>,
                   tags: Array<String>,
                   val caption: String):
            Content(title, icon, text, link, badges, tags)

    /**
     * Live repeats a link field of its own instead of extending Link, so it cannot be passed where
     * a Link is expected.
     */
    class Live(val liveType: String,
               val liveImage: String,
               val link: String,
               val text: String?,
               val title: String,
               val date: String,
               val avatar: String)

    class Regular(val regularType: String,
                  icon: String,
                  val liveImage: String?,
                  link: String)
        : Link(icon, link)


    class Koneta(icon: String,
                 link: String,
                 val title: String)
            : Link(icon, link)

    /**
     * Inside HomeContent, Date refers to this nested class, not to any library date type.
     */
    class Date(val title: String,
               val icon: String)

    class Day(val date: Date,
              val contents: Array<HomeContent.Content>?) {

    }
}
