/*
 * Loads user-facing strings from one JSON resource per language and exposes each string as a
 * property whose name is its lookup key. Each language's table is parsed once and cached in a
 * concurrent map. Every non-English table links to the English table as its fallback. A lookup
 * tries the language's own table, then English, then returns the key itself. Plain properties
 * return the looked-up text, while the arg, args and number delegates return functions that fill
 * `{name}` placeholders when called. Instances come from `of`, `forLanguages` or the lazy `EN` and
 * `JA` values, which get their language and locale from `AppLanguage`.
 */
package com.bradania.scout.core

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.properties.ReadOnlyProperty
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * User-facing strings, one JSON table per language. English is the fallback
 * for any key a language table leaves out.
 */
class Texts private constructor(
	val language: AppLanguage,
	val locale: Locale,
	private val table: Table
) {
	/**
	 * `strings` holds only this language's own entries; `table()` sets `fallback` to the English
	 * table for every language except English, where it is null. `string()` reads just one
	 * fallback level, which is enough because English has no fallback of its own.
	 */
	class Table(val strings: Map<String, String>, val fallback: Table?)

	/**
	 * The `when` is exhaustive over `SurveyAnswer`, so adding a constant to that enum stops this
	 * from compiling until the new answer is mapped to a property.
	 */
	fun surveyAnswer(answer: SurveyAnswer): String = when (answer) {
		SurveyAnswer.VERY_DISAPPOINTED -> surveyAnswerVeryDisappointed
		SurveyAnswer.SOMEWHAT_DISAPPOINTED -> surveyAnswerSomewhatDisappointed
		SurveyAnswer.NOT_DISAPPOINTED -> surveyAnswerNotDisappointed
		SurveyAnswer.NO_LONGER_USE -> surveyAnswerNoLongerUse
	}

	/**
	 * Only `ZOTERO` picks the Zotero text; every other `ReaderApp` value, including any added
	 * later, gets the Mendeley text. `readerPlay` and `readerWeb` below use the same two-way
	 * split.
	 */
	fun readerOpen(app: ReaderApp): String =
		if (app == ReaderApp.ZOTERO) readerOpenZotero else readerOpenMendeley

	fun readerPlay(app: ReaderApp): String =
		if (app == ReaderApp.ZOTERO) readerPlayZotero else readerPlayMendeley

	fun readerWeb(app: ReaderApp): String =
		if (app == ReaderApp.ZOTERO) readerWebZotero else readerWebMendeley

	/** Own table first, then the fallback table, then the key itself. */
	fun string(key: String): String = table.strings[key] ?: table.fallback?.strings?.get(key) ?: key

	/**
	 * Checks the language's own table only and ignores the fallback. If ja.json lacks a key, this
	 * returns false, while `string()` still returns the English text. For English it reports
	 * whether the key exists at all.
	 */
	fun hasOwn(key: String): Boolean = table.strings.containsKey(key)

	/**
	 * Holds the shared table cache, the JSON parser and the delegate factories that every
	 * instance's properties go through.
	 */
	companion object {
		/** Resource folder holding one `{language}.json` per language. */
		const val FOLDER = "texts"

		// Uses the property's own name as the key, so `appName` looks up "appName". The lookup
		// runs on every read and nothing is cached per instance, so renaming a property also
		// renames its JSON key.
		private val text = ReadOnlyProperty<Texts, String> { t, property -> t.string(property.name) }
		// Holds one parsed `Table` per language for the life of the process; nothing removes
		// entries, so later changes to the resources are not reread.
		private val tables = ConcurrentHashMap<AppLanguage, Table>()
		private val json = Json { ignoreUnknownKeys = true }

		// With no locale given, the locale comes from `formattingLocale` with an empty preference
		// list. The table is reused from the cache when one is already built.
		fun of(
			language: AppLanguage,
			locale: Locale = AppLanguage.formattingLocale(language, emptyList())
		): Texts = Texts(language, locale, table(language))

		// The same `languages` list drives both the choice of language and the formatting locale,
		// so the locale can follow the caller's preferences even when the chosen table differs.
		fun forLanguages(languages: List<String>): Texts {
			val language = AppLanguage.resolve(languages)
			return of(language, AppLanguage.formattingLocale(language, languages))
		}

		// Each is built on first access and shares the cached tables with any other instance of
		// the same language.
		val EN: Texts by lazy { of(AppLanguage.EN) }
		val JA: Texts by lazy { of(AppLanguage.JA) }

		// For a non-English language, the English table is resolved first, inside the same
		// `getOrPut`, so the fallback exists before the own table is stored. Kotlin's `getOrPut`
		// on a concurrent map can run this block in two threads at once, but only one resulting
		// table is kept.
		private fun table(language: AppLanguage): Table = tables.getOrPut(language) {
			val fallback = if (language == AppLanguage.EN) null else table(AppLanguage.EN)
			// The path is the folder, then the language's `id` and ".json", for example
			// `texts/<id>.json`.
			val raw = read("$FOLDER/${language.id}.json")
			// A missing resource, malformed JSON, a root that is not an object (the exception is
			// caught by `runCatching`), or a missing or non-object "strings" member all give null.
			// Each of these leads to an empty own table, so every key falls through to English or
			// to the key itself. The expected shape is `{"strings": {"key": "text"}}`.
			val strings = raw?.let {
				runCatching { json.parseToJsonElement(it).jsonObject }.getOrNull()
			}?.get("strings") as? JsonObject
			// Only string primitives are kept; other values are skipped.
			val own = strings.orEmpty().mapNotNull { (key, value) ->
				val primitive = value as? JsonPrimitive ?: return@mapNotNull null
				// `isString` is true only for quoted JSON strings. For `{"a":"x","b":3,"c":null}`,
				// only `a` is kept, because numbers, booleans and JSON null are primitives that
				// are not strings.
				if (primitive.isString) key to primitive.content else null
			}.toMap()
			// If English's own table ends up empty, its fallback is null, so every property
			// returns its own name.
			Table(own, fallback)
		}

		// Returns null when the resource is not found, which `table()` turns into an empty table.
		// The stream is closed by `use`, and the bytes are decoded as UTF-8.
		private fun read(path: String): String? {
			// Falls back to the system loader when the class's loader is null, as it is for
			// classes loaded by the bootstrap loader.
			val classLoader = Texts::class.java.classLoader ?: ClassLoader.getSystemClassLoader()
			return classLoader.getResourceAsStream(path)?.use { it.readBytes().decodeToString() }
		}

		// Each property read builds a new function that captures the instance and the property.
		// The template is looked up only when that function is called. With the template
		// "Translate to {language}" and "French", `translateOffer` gives "Translate to French".
		// Every occurrence is replaced, and a template without the placeholder is returned
		// unchanged.
		private fun arg(name: String) = ReadOnlyProperty<Texts, (String) -> String> { t, property ->
			{ v: String -> t.string(property.name).replace("{$name}", v) }
		}

		// The two replacements run in order, first then second. If the first value itself contains
		// the second placeholder text, that text is replaced too. With `whyTwo`, "{first} and
		// {second}" called with ("A", "B") gives "A and B".
		private fun args(first: String, second: String) =
			ReadOnlyProperty<Texts, (String, String) -> String> { t, property ->
				{ a: String, b: String ->
					t.string(property.name).replace("{$first}", a).replace("{$second}", b)
				}
			}

		// The number is written with `toString`, so 1200 becomes "1200" with no grouping from
		// `locale`. The same template is used for every count, so 1 and 5 read alike.
		private fun number(name: String) = ReadOnlyProperty<Texts, (Int) -> String> { t, property ->
			{ v: Int -> t.string(property.name).replace("{$name}", v.toString()) }
		}
	}

	/**
	 * From here on, each `by text` property is a plain lookup keyed by its own name. A key missing
	 * from both tables shows the property name in the UI.
	 */
	val appName: String by text
	val todayTitle: String by text
	val todayNoneTitle: String by text
	val todayNoneBody: String by text
	val todayDoneTitle: String by text
	val todayDoneBody: String by text
	/**
	 * The template must contain `{language}`; any other placeholder spelling is left in the output
	 * as written.
	 */
	val translateOffer: (String) -> String by arg("language")
	val actionRead: String by text
	val actionLater: String by text
	val actionDismiss: String by text
	val actionUndo: String by text
	val sortedRead: String by text
	val sortedLater: String by text
	val sortedDismissed: String by text
	/**
	 * `whyOne` fills `{title}`, while `whyTwo` below fills `{first}` and `{second}`, so the two
	 * templates use different placeholder names.
	 */
	val whyOne: (String) -> String by arg("title")
	val whyTwo: (String, String) -> String by args("first", "second")
	val authorsTwo: (String, String) -> String by args("first", "second")
	val authorsMany: (String) -> String by arg("first")
	val sampleTry: String by text
	val sampleNote: String by text
	val sampleEnd: String by text
	/**
	 * `laterButton` is a function of the count, not a string, so callers must invoke it with the
	 * number to get text.
	 */
	val laterButton: (Int) -> String by number("count")
	val laterTitle: String by text
	val laterEmptyTitle: String by text
	val laterEmptyBody: String by text
	val aboutTitle: String by text
	val aboutWhat: String by text
	val aboutPrivacyTitle: String by text
	val aboutPrivacy: String by text
	val aboutShare: String by text
	val aboutVersion: String by text
	val emptyNoDoiTitle: String by text
	val emptyNoDoiBody: String by text
	val emptyNoCatalogueTitle: String by text
	val emptyNoCatalogueBody: String by text
	val handoffMissingTitle: String by text
	val handoffMissingBody: String by text
	val handoffMissingKept: String by text
	val readerOpenZotero: String by text
	val readerOpenMendeley: String by text
	val readerStoreZotero: String by text
	val readerStoreMendeley: String by text
	val readerPlayZotero: String by text
	val readerPlayMendeley: String by text
	val readerWebZotero: String by text
	val readerWebMendeley: String by text
	val commonClose: String by text
	val commonDone: String by text
	val welcomeTitle: String by text
	val welcomePointDaily: String by text
	val welcomePointSort: String by text
	val welcomePointRead: String by text
	val welcomeStart: String by text
	val surveyQuestion: String by text
	val surveyAnswerVeryDisappointed: String by text
	val surveyAnswerSomewhatDisappointed: String by text
	val surveyAnswerNotDisappointed: String by text
	val surveyAnswerNoLongerUse: String by text
	val noticeTitle: String by text
	val noticeBody: String by text
	val noticeChannel: String by text
	val contactFooter: String by text
	val contactMail: String by text
	val dailyHow: String by text
	val dailyHowTitle: String by text
	val dailyLater: String by text
	val dailyNoticeFooter: String by text
	val dailyNoticeNotAsked: String by text
	val dailyNoticeOff: String by text
	val dailyNoticeOn: String by text
	val dailyNoticeOpen: String by text
	val dailyNoticeStatus: String by text
	val dailyNoticeTitle: String by text
	val dailySorted: String by text
	val dailyTranslateFooter: String by text
	val dailyTranslateIos17: String by text
	val dailyTranslateTitle: String by text
	val familyAppStore: String by text
	val familyOpen: String by text
	val familyPageFooter: String by text
	val familyPageHeader: String by text
	val familyProductLatexLine: String by text
	val familyProductLatexName: String by text
	val familyProductLatexPrice: String by text
	val familyProductMendeleyLine: String by text
	val familyProductMendeleyName: String by text
	val familyProductMendeleyPrice: String by text
	val familyProductZoteroLine: String by text
	val familyProductZoteroName: String by text
	val familyProductZoteroPrice: String by text
	val faqAccountA: String by text
	val faqAccountQ: String by text
	val faqDevicesA: String by text
	val faqDevicesQ: String by text
	val faqFreeA: String by text
	val faqFreeQ: String by text
	val faqMoreA: String by text
	val faqMoreQ: String by text
	val faqPaidA: String by text
	val faqPaidQ: String by text
	val faqReaderA: String by text
	val faqReaderQ: String by text
	val faqSentA: String by text
	val faqSentQ: String by text
	val faqSourceA: String by text
	val faqSourceQ: String by text
	val faqThreeA: String by text
	val faqThreeQ: String by text
	val guideHowBody: String by text
	val guideHowTitle: String by text
	val guideIntro: String by text
	val guideLaterBody: String by text
	val guideNoticeBody: String by text
	val guideReadBody: String by text
	val guideReadTitle: String by text
	val guideRequirementsBody: String by text
	val guideRequirementsTitle: String by text
	val guideSampleBody: String by text
	val guideSite: String by text
	val guideSortBody: String by text
	val guideSortTitle: String by text
	val guideStartBody: String by text
	val guideStartTitle: String by text
	val guideTopics: String by text
	val helpMore: String by text
	val libraryFooter: String by text
	val libraryReaders: String by text
	val librarySample: String by text
	val librarySampleFooter: String by text
	val libraryStatusNotInstalled: String by text
	val libraryStatusNotShared: String by text
	/**
	 * Both values are passed as strings, so the caller formats the paper counts before they go
	 * into `{papers}` and `{identified}`.
	 */
	val libraryStatusPapers: (String, String) -> String by args("papers", "identified")
	val libraryStatusUpdated: (String) -> String by arg("date")
	val onboardingNext: String by text
	val onboardingPage3Title: String by text
	/**
	 * The page number and page total go in as strings to `{page}` and `{pages}`, so any number
	 * formatting happens before the call.
	 */
	val onboardingPageIndicator: (String, String) -> String by args("page", "pages")
	val onboardingPrivacyTitle: String by text
	val onboardingSkip: String by text
	val onboardingSkipA11y: String by text
	val plansCurrent: String by text
	val plansFree: String by text
	val plansFreeDaily: String by text
	val plansFreeExtras: String by text
	val plansFreeFooter: String by text
	val plansFreeLibrary: String by text
	val plansFreeSort: String by text
	val plansFreeTitle: String by text
	val plansReaderTitle: String by text
	val settingsAboutApp: String by text
	val settingsAboutBuild: String by text
	val settingsAboutContact: String by text
	val settingsAboutLegal: String by text
	val settingsAboutLicenses: String by text
	val settingsAboutPrivacy: String by text
	val settingsAboutTerms: String by text
	val settingsAppearance: String by text
	val settingsAppearanceDark: String by text
	val settingsAppearanceLight: String by text
	val settingsAppearanceSystem: String by text
	val settingsCategoryDaily: String by text
	val settingsCategoryFaq: String by text
	val settingsCategoryGeneral: String by text
	val settingsCategoryGuide: String by text
	val settingsCategoryLibrary: String by text
	val settingsCategoryPlans: String by text
	val settingsCategoryProducts: String by text
	val settingsCategoryTroubleshooting: String by text
	val settingsLanguage: String by text
	val settingsLanguageFooter: String by text
	val settingsLanguageSystem: String by text
	val settingsShareFooter: String by text
	val settingsTitle: String by text
	val troubleDoiBody: String by text
	val troubleFewerBody: String by text
	val troubleFewerTitle: String by text
	val troubleFixes: String by text
	val troubleLibraryBody: String by text
	val troubleLibraryTitle: String by text
	val troubleNoticeBody: String by text
	val troubleNoticeTitle: String by text
	val troubleProblems: String by text
	val troubleReadBody: String by text
	val troubleReadTitle: String by text
	val troubleReload: String by text
	val troubleReloadDone: String by text
	val troubleReloadFooter: String by text
	val troubleSameBody: String by text
	val troubleSameTitle: String by text
	val welcomeAgainTitle: String by text
	val welcomeBrandBody: String by text
	val welcomeFreeBody: String by text
	val welcomeFreeFootnote: String by text
	val welcomeLibraryFound: String by text
	val welcomeLibraryNone: String by text
	val welcomePrivacyNote: String by text
	val welcomeSortFootnote: String by text

	// Plus plans, the more tab and watch lists.
	val plansPlusAll: String by text
	val plansPlusMap: String by text
	val plansPlusWatch: String by text
	val settingsCategoryWatch: String by text
	val moreTitle: String by text
	/**
	 * Fills `{count}` with plain decimal digits, like the other `number` delegates.
	 */
	val moreRow: (Int) -> String by number("count")
	val moreRowSubscribed: String by text
	val moreRowFree: String by text
	val moreEmptyTitle: String by text
	val moreEmptyBody: String by text
	val moreFooter: String by text
	val inviteMoreTitle: (Int) -> String by number("count")
	val inviteMoreBody: String by text
	val inviteWatchTitle: String by text
	val inviteWatchBody: String by text
	val inviteMapTitle: String by text
	val inviteMapBody: String by text
	val invitePlans: String by text
	val inviteFree: String by text
	val whyKeyword: (String) -> String by arg("keyword")
	val whyKeywords: (String, String) -> String by args("first", "second")
	val whyAuthor: (String) -> String by arg("author")
	val watchKeywordsTitle: String by text
	val watchKeywordPlaceholder: String by text
	val watchAdd: String by text
	/**
	 * Takes `days` and `count` as strings, while `watchAuthorsFooter` below takes its days as an
	 * Int; callers must match each signature.
	 */
	val watchKeywordsFooter: (String, String) -> String by args("days", "count")
	val watchAuthorsTitle: String by text
	val watchAuthorAdd: String by text
	val watchAuthorsFooter: (Int) -> String by number("days")
	val watchAuthorPlaceholder: String by text
	val watchAuthorFooter: String by text
	val watchAuthorFailed: String by text
	val watchJapanese: String by text
	val watchJapaneseFooter: String by text
	val watchJstageTerms: String by text
	val watchPrivacy: String by text
	val guideSubscription: String by text
	val guideMoreBody: String by text
	val guideWatchBody: String by text
	val guideMapTitle: String by text
	val guideMapBody: String by text
	val faqOwnerQ: String by text
	val faqOwnerA: String by text
	val faqCancelQ: String by text
	val faqCancelA: String by text
	val troubleRestoreTitle: String by text
	val troubleRestoreBody: String by text
	val plansPlusTitle: String by text
	val plansPlusJapanese: String by text
	val plansPlusFooter: String by text
	val plansOffersTitle: String by text
	val plansOffersOwner: String by text
	val plansOwnerNote: String by text
	val plansYearly: String by text
	val plansMonthly: String by text
	val plansPriceYear: (String) -> String by arg("price")
	val plansPriceMonth: (String) -> String by arg("price")
	val plansPerMonth: (String) -> String by arg("price")
	/**
	 * The weeks and the price both arrive as preformatted strings and fill `{weeks}` and `{price}`
	 * in that order. `plansTrialDays` does the same with `{days}`.
	 */
	val plansTrialWeeks: (String, String) -> String by args("weeks", "price")
	val plansTrialDays: (String, String) -> String by args("days", "price")
	val plansStartTrial: String by text
	val plansSubscribe: String by text
	val plansDisclosure: String by text
	val plansRestore: String by text
	val plansRestoreFound: String by text
	val plansRestoreNone: String by text
	val plansManage: String by text
	val plansSubscribed: String by text
	val plansNameYearly: String by text
	val plansNameMonthly: String by text
	/**
	 * The date arrives already formatted; the three status lines differ only in their templates,
	 * and each fills `{date}`.
	 */
	val plansStatusTrial: (String) -> String by arg("date")
	val plansStatusRenews: (String) -> String by arg("date")
	val plansStatusEnds: (String) -> String by arg("date")
	val plansUnavailable: String by text
	val plansRetry: String by text
	val plansThanks: String by text
	val plansPending: String by text
	val plansFailed: String by text
	val plansReaderText: String by text

	// Citation map.
	val citationmapActionBack: String by text
	val citationmapActionCopied: String by text
	val citationmapActionCopydoi: String by text
	/**
	 * Fills `{title}` with the cited paper's title as given, with no shortening.
	 */
	val citationmapActionOpencited: (String) -> String by arg("title")
	val citationmapActionPage: String by text
	val citationmapActionPdf: String by text
	val citationmapActionReseed: String by text
	val citationmapBadgeFresh: String by text
	val citationmapBadgeLibrary: String by text
	val citationmapBadgeRetracted: String by text
	val citationmapFailedBusy: String by text
	val citationmapFailedFailed: String by text
	val citationmapFailedNotfound: String by text
	val citationmapFailedToofew: String by text
	/**
	 * Fills `{count}`; the template stays the same whether the count is zero, one or many.
	 */
	val citationmapFreshCount: (Int) -> String by number("count")
	val citationmapLapsed: String by text
	val citationmapListCountDerivative: (Int) -> String by number("count")
	val citationmapListCountPrior: (Int) -> String by number("count")
	val citationmapListSectionDerivative: String by text
	val citationmapListSectionMap: String by text
	val citationmapListSectionPrior: String by text
	val citationmapLoading: String by text
	val citationmapLoadingDetail: String by text
	val citationmapMapsEmptyBody: String by text
	val citationmapMapsEmptyTitle: String by text
	val citationmapMapsKept: String by text
	val citationmapMapsKeptFooter: String by text
	/**
	 * Fills `{date}` with a string the caller has already formatted.
	 */
	val citationmapMapsMade: (String) -> String by arg("date")
	val citationmapMapsPapers: String by text
	val citationmapMapsPapersFooter: String by text
	val citationmapMapsSearch: String by text
	val citationmapMode: String by text
	val citationmapModeGraph: String by text
	val citationmapModeList: String by text
	val citationmapNotupdated: String by text
	val citationmapReasonCitesmap: (Int) -> String by number("count")
	val citationmapReasonCocitedPaper: (Int) -> String by number("count")
	val citationmapReasonShared: (Int) -> String by number("count")
	val citationmapReasonYours: (String) -> String by arg("title")
	val citationmapRelationIndirect: String by text
	val citationmapRelationPaperCited: String by text
	val citationmapRelationPaperCites: String by text
	val citationmapRetry: String by text
	val citationmapSearchPrompt: String by text
	val citationmapShare: String by text
	val citationmapShareImage: String by text
	val citationmapShareList: String by text
	val citationmapSource: String by text
	val citationmapTitle: String by text
	val citationmapUntitled: String by text

	// Update prompts.
	val updateRequiredTitle: String by text
	val updateRequiredBody: String by text
	val updateAvailableTitle: String by text
	/**
	 * Fills `{version}` with the version text exactly as the caller passes it.
	 */
	val updateAvailableBody: (String) -> String by arg("version")
	val updateAction: String by text
	val updateLater: String by text
}
