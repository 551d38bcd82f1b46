/*
 * Names error status codes as int constants for comparison against returned results. Every error
 * literal exceeds Integer.MAX_VALUE, so Java stores it with the sign bit set as a negative int,
 * while wbemNoErr alone is zero. The values lie in several non-contiguous ranges and are all
 * distinct, so they can serve together as case labels in one switch, but no code should be derived
 * from a neighbour by arithmetic across a range break.
 */
package wmi.script;

public class WbemErrorEnum {
    /**
     * Zero is the only non-negative value in this class, so among these constants a test of code <
     * 0 separates every error from success.
     */
    public static final int wbemNoErr = 0;
    /**
     * Worked value: 0x80041001 is 2147749889 unsigned, and subtracting 2^32 gives the stored
     * -2147217407. A status held as an unsigned long must be narrowed with (int) before comparing,
     * since 2147749889L never equals this int after promotion.
     */
    public static final int wbemErrFailed = 0x80041001; //= (HRESULT,-2147217407).
    /**
     * From here the codes climb by one through 0x80041049, so within this run the low 16 bits go
     * 0x1002, 0x1003 and onward; masking this one with 0xFFFF leaves 4098.
     */
    public static final int wbemErrNotFound = 0x80041002;//= (HRESULT,-2147217406),
    public static final int wbemErrAccessDenied = 0x80041003;//= (HRESULT,-2147217405),
    public static final int wbemErrProviderFailure = 0x80041004;//= (HRESULT,-2147217404),
    public static final int wbemErrTypeMismatch = 0x80041005;//= (HRESULT,-2147217403),
    /**
     * As static final ints initialized from literals these are compile-time constants that javac
     * inlines into callers, so changing a value here needs every class that uses it to be
     * recompiled.
     */
    public static final int wbemErrOutOfMemory = 0x80041006;//= (HRESULT,-2147217402),
    public static final int wbemErrInvalidContext = 0x80041007;//= (HRESULT,-2147217401),
    public static final int wbemErrInvalidParameter = 0x80041008;//= (HRESULT,-2147217400),
    public static final int wbemErrNotAvailable = 0x80041009;//= (HRESULT,-2147217399),
    /**
     * Hex digits A to F continue the run, so 0x8004100A follows 0x80041009 directly; in decimal
     * that is -2147217398, one above the previous entry.
     */
    public static final int wbemErrCriticalError = 0x8004100A;//= (HRESULT,-2147217398),
    public static final int wbemErrInvalidStream = 0x8004100B;//= (HRESULT,-2147217397),
    public static final int wbemErrNotSupported = 0x8004100C;//= (HRESULT,-2147217396),
    public static final int wbemErrInvalidSuperclass = 0x8004100D;//= (HRESULT,-2147217395),
    public static final int wbemErrInvalidNamespace = 0x8004100E;//= (HRESULT,-2147217394),
    public static final int wbemErrInvalidObject = 0x8004100F;//= (HRESULT,-2147217393),
    /**
     * 0x80041010 follows 0x8004100F with no gap; the decimal value keeps rising by one, to
     * -2147217392.
     */
    public static final int wbemErrInvalidClass = 0x80041010;//= (HRESULT,-2147217392),
    public static final int wbemErrProviderNotFound = 0x80041011;//= (HRESULT,-2147217391),
    public static final int wbemErrInvalidProviderRegistration = 0x80041012;//= (HRESULT,-2147217390),
    public static final int wbemErrProviderLoadFailure = 0x80041013;//= (HRESULT,-2147217389),
    public static final int wbemErrInitializationFailure = 0x80041014;//= (HRESULT,-2147217388),
    public static final int wbemErrTransportFailure = 0x80041015;//= (HRESULT,-2147217387),
    /**
     * Every code from wbemErrFailed up to here is one above its predecessor, so 0x80041016 sits
     * 0x15, 21, above it: -2147217407 + 21 = -2147217386.
     */
    public static final int wbemErrInvalidOperation = 0x80041016;//= (HRESULT,-2147217386),
    public static final int wbemErrInvalidQuery = 0x80041017;//= (HRESULT,-2147217385),
    public static final int wbemErrInvalidQueryType = 0x80041018;//= (HRESULT,-2147217384),
    public static final int wbemErrAlreadyExists = 0x80041019;//= (HRESULT,-2147217383),
    public static final int wbemErrOverrideNotAllowed = 0x8004101A;//= (HRESULT,-2147217382),
    public static final int wbemErrPropagatedQualifier = 0x8004101B;//= (HRESULT,-2147217381),
    public static final int wbemErrPropagatedProperty = 0x8004101C;//= (HRESULT,-2147217380),
    public static final int wbemErrUnexpected = 0x8004101D;//= (HRESULT,-2147217379),
    public static final int wbemErrIllegalOperation = 0x8004101E;//= (HRESULT,-2147217378),
    public static final int wbemErrCannotBeKey = 0x8004101F;//= (HRESULT,-2147217377),
    public static final int wbemErrIncompleteClass = 0x80041020;//= (HRESULT,-2147217376),
    public static final int wbemErrInvalidSyntax = 0x80041021;//= (HRESULT,-2147217375),
    public static final int wbemErrNondecoratedObject = 0x80041022;//= (HRESULT,-2147217374),
    public static final int wbemErrReadOnly = 0x80041023;//= (HRESULT,-2147217373),
    public static final int wbemErrProviderNotCapable = 0x80041024;//= (HRESULT,-2147217372),
    public static final int wbemErrClassHasChildren = 0x80041025;//= (HRESULT,-2147217371),
    public static final int wbemErrClassHasInstances = 0x80041026;//= (HRESULT,-2147217370),
    public static final int wbemErrQueryNotImplemented = 0x80041027;//= (HRESULT,-2147217369),
    public static final int wbemErrIllegalNull = 0x80041028;//= (HRESULT,-2147217368),
    public static final int wbemErrInvalidQualifierType = 0x80041029;//= (HRESULT,-2147217367),
    public static final int wbemErrInvalidPropertyType = 0x8004102A;//= (HRESULT,-2147217366),
    public static final int wbemErrValueOutOfRange = 0x8004102B;//= (HRESULT,-2147217365),
    public static final int wbemErrCannotBeSingleton = 0x8004102C;//= (HRESULT,-2147217364),
    public static final int wbemErrInvalidCimType = 0x8004102D;//= (HRESULT,-2147217363),
    public static final int wbemErrInvalidMethod = 0x8004102E;//= (HRESULT,-2147217362),
    public static final int wbemErrInvalidMethodParameters = 0x8004102F;//= (HRESULT,-2147217361),
    public static final int wbemErrSystemProperty = 0x80041030;//= (HRESULT,-2147217360),
    public static final int wbemErrInvalidProperty = 0x80041031;//= (HRESULT,-2147217359),
    public static final int wbemErrCallCancelled = 0x80041032;//= (HRESULT,-2147217358),
    public static final int wbemErrShuttingDown = 0x80041033;//= (HRESULT,-2147217357),
    /**
     * Midway check: 0x80041034 minus 0x80041001 is 0x33, 51, and -2147217407 + 51 gives the listed
     * -2147217356.
     */
    public static final int wbemErrPropagatedMethod = 0x80041034;//= (HRESULT,-2147217356),
    public static final int wbemErrUnsupportedParameter = 0x80041035;//= (HRESULT,-2147217355),
    public static final int wbemErrMissingParameter = 0x80041036;//= (HRESULT,-2147217354),
    public static final int wbemErrInvalidParameterId = 0x80041037;//= (HRESULT,-2147217353),
    public static final int wbemErrNonConsecutiveParameterIds = 0x80041038;//= (HRESULT,-2147217352),
    public static final int wbemErrParameterIdOnRetval = 0x80041039;//= (HRESULT,-2147217351),
    public static final int wbemErrInvalidObjectPath = 0x8004103A;//= (HRESULT,-2147217350),
    public static final int wbemErrOutOfDiskSpace = 0x8004103B;//= (HRESULT,-2147217349),
    public static final int wbemErrBufferTooSmall = 0x8004103C;//= (HRESULT,-2147217348),
    public static final int wbemErrUnsupportedPutExtension = 0x8004103D;//= (HRESULT,-2147217347),
    public static final int wbemErrUnknownObjectType = 0x8004103E;//= (HRESULT,-2147217346),
    public static final int wbemErrUnknownPacketType = 0x8004103F;//= (HRESULT,-2147217345),
    public static final int wbemErrMarshalVersionMismatch = 0x80041040;//= (HRESULT,-2147217344),
    public static final int wbemErrMarshalInvalidSignature = 0x80041041;//= (HRESULT,-2147217343),
    public static final int wbemErrInvalidQualifier = 0x80041042;//= (HRESULT,-2147217342),
    public static final int wbemErrInvalidDuplicateParameter = 0x80041043;//= (HRESULT,-2147217341),
    public static final int wbemErrTooMuchData = 0x80041044;//= (HRESULT,-2147217340),
    public static final int wbemErrServerTooBusy = 0x80041045;//= (HRESULT,-2147217339),
    public static final int wbemErrInvalidFlavor = 0x80041046;//= (HRESULT,-2147217338),
    public static final int wbemErrCircularReference = 0x80041047;//= (HRESULT,-2147217337),
    public static final int wbemErrUnsupportedClassUpdate = 0x80041048;//= (HRESULT,-2147217336),
    /**
     * Last code of the first unbroken run; the next constant skips 0x8004104A through 0x8004104F,
     * so its decimal value rises by 7, not 1.
     */
    public static final int wbemErrCannotChangeKeyInheritance = 0x80041049;//= (HRESULT,-2147217335),
    /**
     * Resumes at 0x80041050, giving -2147217328; the six skipped values match none of the
     * constants in this class.
     */
    public static final int wbemErrCannotChangeIndexInheritance = 0x80041050;//= (HRESULT,-2147217328),
    public static final int wbemErrTooManyProperties = 0x80041051;//= (HRESULT,-2147217327),
    public static final int wbemErrUpdateTypeMismatch = 0x80041052;//= (HRESULT,-2147217326),
    public static final int wbemErrUpdateOverrideNotAllowed = 0x80041053;//= (HRESULT,-2147217325),
    public static final int wbemErrUpdatePropagatedMethod = 0x80041054;//= (HRESULT,-2147217324),
    public static final int wbemErrMethodNotImplemented = 0x80041055;//= (HRESULT,-2147217323),
    public static final int wbemErrMethodDisabled = 0x80041056;//= (HRESULT,-2147217322),
    public static final int wbemErrRefresherBusy = 0x80041057;//= (HRESULT,-2147217321),
    public static final int wbemErrUnparsableQuery = 0x80041058;//= (HRESULT,-2147217320),
    public static final int wbemErrNotEventClass = 0x80041059;//= (HRESULT,-2147217319),

    /**
     * After the blank line the run continues without a gap at 0x8004105A, directly after
     * 0x80041059 above.
     */
    public static final int wbemErrMissingGroupWithin = 0x8004105A;//= (HRESULT,-2147217318),
    public static final int wbemErrMissingAggregationList = 0x8004105B;//= (HRESULT,-2147217317),
    public static final int wbemErrPropertyNotAnObject = 0x8004105C;//= (HRESULT,-2147217316),
    /**
     * The next declared code is 0x8004105F, so 0x8004105E, decimal -2147217314, matches no
     * constant in this class.
     */
    public static final int wbemErrAggregatingByObject = 0x8004105D;//= (HRESULT,-2147217315),

    public static final int wbemErrUninterpretableProviderQuery = 0x8004105F;//= (HRESULT,-2147217313),
    public static final int wbemErrBackupRestoreWinmgmtRunning = 0x80041060;//= (HRESULT,-2147217312),
    /**
     * The run resumed at 0x8004105F climbs by one again; 0x80041061 is two above it, -2147217311.
     */
    public static final int wbemErrQueueOverflow = 0x80041061;//= (HRESULT,-2147217311),
    public static final int wbemErrPrivilegeNotHeld = 0x80041062;//= (HRESULT,-2147217310),
    public static final int wbemErrInvalidOperator = 0x80041063;//= (HRESULT,-2147217309),
    public static final int wbemErrLocalCredentials = 0x80041064;//= (HRESULT,-2147217308),
    public static final int wbemErrCannotBeAbstract = 0x80041065;//= (HRESULT,-2147217307),
    public static final int wbemErrAmendedObject = 0x80041066;//= (HRESULT,-2147217306),
    public static final int wbemErrClientTooSlow = 0x80041067;//= (HRESULT,-2147217305),
    public static final int wbemErrNullSecurityDescriptor = 0x80041068;//= (HRESULT,-2147217304),
    /**
     * wbemErrTimeout, 0x80041069, and wbemErrTimedout, 0x80043001, differ by one letter yet are
     * distinct values, so a check against one will not catch the other.
     */
    public static final int wbemErrTimeout = 0x80041069;//= (HRESULT,-2147217303),
    public static final int wbemErrInvalidAssociation = 0x8004106A;//= (HRESULT,-2147217302),
    public static final int wbemErrAmbiguousOperation = 0x8004106B;//= (HRESULT,-2147217301),
    public static final int wbemErrQuotaViolation = 0x8004106C;//= (HRESULT,-2147217300),
    public static final int wbemErrTransactionConflict = 0x8004106D;//= (HRESULT,-2147217299),
    public static final int wbemErrForcedRollback = 0x8004106E;//= (HRESULT,-2147217298),
    public static final int wbemErrUnsupportedLocale = 0x8004106F;//= (HRESULT,-2147217297),
    public static final int wbemErrHandleOutOfDate = 0x80041070;//= (HRESULT,-2147217296),
    /**
     * Hex to decimal stays linear on the raw values: 0x80041071 is 0x70, 112, above wbemErrFailed,
     * giving -2147217407 + 112 = -2147217295.
     */
    public static final int wbemErrConnectionFailed = 0x80041071;//= (HRESULT,-2147217295),
    public static final int wbemErrInvalidHandleRequest = 0x80041072;//= (HRESULT,-2147217294),
    public static final int wbemErrPropertyNameTooWide = 0x80041073;//= (HRESULT,-2147217293),
    public static final int wbemErrClassNameTooWide = 0x80041074;//= (HRESULT,-2147217292),
    public static final int wbemErrMethodNameTooWide = 0x80041075;//= (HRESULT,-2147217291),
    public static final int wbemErrQualifierNameTooWide = 0x80041076;//= (HRESULT,-2147217290),
    public static final int wbemErrRerunCommand = 0x80041077;//= (HRESULT,-2147217289),
    public static final int wbemErrDatabaseVerMismatch = 0x80041078;//= (HRESULT,-2147217288),
    public static final int wbemErrVetoPut = 0x80041079;//= (HRESULT,-2147217287),
    /**
     * Last of the 0x800410xx codes before a break; the next constant skips 0x8004107B through
     * 0x8004107F and resumes at 0x80041080, a rise of 6 in decimal.
     */
    public static final int wbemErrVetoDelete = 0x8004107A;//= (HRESULT,-2147217286),
    public static final int wbemErrInvalidLocale = 0x80041080;//= (HRESULT,-2147217280),
    public static final int wbemErrProviderSuspended = 0x80041081;//= (HRESULT,-2147217279),
    /**
     * 0x80041082 is 0x81, 129, above wbemErrFailed, so -2147217407 + 129 = -2147217278; the
     * earlier breaks do not disturb this because the arithmetic works on the hex values
     * themselves.
     */
    public static final int wbemErrSynchronizationRequired = 0x80041082;//= (HRESULT,-2147217278),
    public static final int wbemErrNoSchema = 0x80041083;//= (HRESULT,-2147217277),
    public static final int wbemErrProviderAlreadyRegistered = 0x80041084;//= (HRESULT,-2147217276),
    public static final int wbemErrProviderNotRegistered = 0x80041085;//= (HRESULT,-2147217275),
    public static final int wbemErrFatalTransportError = 0x80041086;//= (HRESULT,-2147217274),
    /**
     * Ends the 0x80041xxx block; the remaining four constants sit in two separate ranges whose top
     * five hex digits are 80042 and 80043.
     */
    public static final int wbemErrEncryptedConnectionRequired = 0x80041087;//= (HRESULT,-2147217273),
    /**
     * Starts the 0x80042xxx range: masking with 0xFFFF gives 0x2001, 8193, which lies outside the
     * 4097 to 4231 span (0x1001 to 0x1087) of the earlier block, so low 16 bits alone still tell
     * the ranges apart.
     */
    public static final int wbemErrRegistrationTooBroad = 0x80042001;//= (HRESULT,-2147213311),
    public static final int wbemErrRegistrationTooPrecise = 0x80042002;//= (HRESULT,-2147213310),
    /**
     * Starts the 0x80043xxx range; its decimal -2147209215 is exactly 4096 above
     * wbemErrRegistrationTooBroad's -2147213311.
     */
    public static final int wbemErrTimedout = 0x80043001;//= (HRESULT,-2147209215),
    /**
     * Greatest value in the class as a signed int, so every error code here lies between
     * wbemErrFailed's -2147217407 and this -2147209214.
     */
    public static final int wbemErrResetToDefault = 0x80043002;//= (HRESULT,-2147209214),

}
